package e.b.a;

/**
 * Stand-in for the Kakao SDK's session callback type, which the app's PaymentSession implements.
 */
public interface SessionCallback {
    void onSessionOpened();

    void onSessionOpenFailed(e.b.c.c_2 exception);
}
