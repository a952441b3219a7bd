package e.b.c;

/**
 * Stand-in for the Kakao SDK's error.
 */
public class c_2 extends RuntimeException {
    public c_2(String message) {
        super(message);
    }
}
