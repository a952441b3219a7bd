package e.b.e.e;

/**
 * Stand-in for the Kakao SDK's error result of a failed session open or user request.
 */
public class a_2 {
    public final e.b.c.c_2 exception;

    public a_2(e.b.c.c_2 exception) {
        this.exception = exception;
    }

    @Override
    public String toString() {
        return String.valueOf(exception.getMessage());
    }
}
