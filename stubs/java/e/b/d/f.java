package e.b.d;

import e.b.a.p;

/**
 * Stand-in for the Kakao SDK's user management: the user request, logout and unlink, answered
 * from the session's state and the account. No account exists until a test or the start sets
 * one.
 */
public class f {
    private static final f instance = new f();

    public e.b.d.j.a_2 account;

    public static f c() {
        return instance;
    }

    public void d(e.b.d.h.b_2 callback) {
        if (!p.w().isOpened()) {
            callback.j(new e.b.c.c_2("session closed"));
        } else if (account == null) {
            callback.e(new e.b.c.c_2("no Kakao account"));
        } else {
            callback.g(account);
        }
    }

    public void e(e.b.d.h.a_2 callback) {
        p.w().close();
        callback.k();
    }

    public void f(e.b.d.h.c_2 callback) {
        if (!p.w().isOpened()) {
            callback.j(new e.b.c.c_2("session closed"));
        } else if (account == null) {
            callback.i();
        } else {
            p.w().close();
            callback.g(account.l());
        }
    }
}
