package e.b.a;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import e.b.d.f;

/**
 * Stand-in for the Kakao SDK's session (Kakao sign-in is a sign-in service and is not rebuilt
 * here). The session opens when the login button is clicked and Kakao has an account to sign in
 * with (see e.b.d.f); it tells its registered callbacks either way.
 */
public class p {
    private static final p instance = new p();

    private final List<SessionCallback> callbacks = new ArrayList<>();
    private e.b.a.s.b.a_2 token;

    public static p w() {
        return instance;
    }

    public void r(SessionCallback callback) {
        callbacks.add(callback);
    }

    public void t() {
        callbacks.clear();
    }

    public boolean y(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Asks the account for more scopes: the stand-in grants them.
     */
    public void U(Activity activity, List<String> scopes, a_2 callback) {
        callback.a(token);
    }

    public boolean isOpened() {
        return token != null;
    }

    public void open() {
        e.b.d.j.a_2 account = f.c().account;
        token = account == null ? null : new e.b.a.s.b.a_2(UUID.randomUUID().toString());
        for (SessionCallback callback : new ArrayList<>(callbacks)) {
            if (token != null) {
                callback.onSessionOpened();
            } else {
                callback.onSessionOpenFailed(new e.b.c.c_2("no Kakao account to sign in with"));
            }
        }
    }

    public void close() {
        token = null;
    }
}
