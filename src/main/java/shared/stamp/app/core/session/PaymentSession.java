/*
 * Forwards login session events to a SessionListener, turning every failure into
 * onKakaoLoginFailed with the exception wrapped.
 */
package shared.stamp.app.core.session;

import e.b.a.SessionCallback;
import e.b.d.f;

/**
 * The Kakao session callback the screens register. An opened session asks for the user and hands
 * it to the listener's onKakaoLogin; a failed open, or a user that can't be had, goes to
 * onKakaoLoginFailed.
 */
public class PaymentSession implements SessionCallback {

    public interface SessionListener {
        void onKakaoLogin(e.b.d.j.a_2 result);

        void onKakaoLoginFailed(e.b.e.e.a_2 errorResult);
    }

    /**
     * Must be set before the session opens or fails, because every callback calls it without a
     * null check.
     */
    public SessionListener listener;

    public void setListener(SessionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSessionOpened() {
        // Callbacks e and j both report failure in the same way, so the listener cannot tell them
        // apart; only g carries a result.
        f.c().d(new e.b.d.h.b_2() {
            @Override
            public void e(e.b.c.c_2 exception) {
                listener.onKakaoLoginFailed(new e.b.e.e.a_2(exception));
            }

            @Override
            public void j(e.b.c.c_2 exception) {
                listener.onKakaoLoginFailed(new e.b.e.e.a_2(exception));
            }

            @Override
            public void g(e.b.d.j.a_2 result) {
                listener.onKakaoLogin(result);
            }
        });
    }

    @Override
    public void onSessionOpenFailed(e.b.c.c_2 exception) {
        listener.onKakaoLoginFailed(new e.b.e.e.a_2(exception));
    }
}
