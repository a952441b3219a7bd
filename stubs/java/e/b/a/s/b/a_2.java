package e.b.a.s.b;

/**
 * Stand-in for the Kakao SDK's access token of an open session.
 */
public class a_2 {
    public final String accessToken;

    public a_2(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public String toString() {
        return accessToken;
    }
}
