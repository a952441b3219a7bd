/*
 * Keeps the push token and the member id registered together on the server. Every path ends in
 * registerToken, which pairs a token with a uid, one of the two read from PrefsUtil, and calls
 * ServerUtil on a new thread.
 */
package shared.stamp.app.core.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.mimerex.stamp.util.ServerUtil;

import java.io.IOException;

import shared.stamp.app.core.util.PrefsUtil;

/**
 * The server calls the screens make. ServerUtil blocks until its callback returns, so each call
 * runs on a thread of its own and the caller does not wait for it.
 */
public class ApiClient {

    /**
     * Asks the push client for this device's token, then keeps it as saveToken does.
     */
    public static void requestToken(Activity activity) {
        // Null until the token has been generated; the token then arrives later through
        // MessagingService.onNewToken, which calls saveToken.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            saveToken(activity, token);
        }
    }

    /**
     * Stores the push token, which the splash screen routes by, and sends it to the server.
     */
    public static void saveToken(Context context, String token) {
        // Stored before the send, so the token is kept even when registration does not succeed.
        PrefsUtil.savePushToken(context, token);
        // The uid is null when no member is stored; the server's reply is only logged.
        registerToken(new ServerUtil.ResultInterface() {
            @Override
            public void callbackResult(String result) {
                Log.d("test", "token result : " + result);
            }
        }, token, PrefsUtil.getUid(context));
    }

    /**
     * Registers the push token for the stored member.
     */
    public static void sendPushToken(Context context, ServerUtil.ResultInterface callback, String token) throws IOException {
        registerToken(callback, token, PrefsUtil.getUid(context));
    }

    /**
     * Registers the member for the stored push token.
     */
    public static void registerMember(Context context, ServerUtil.ResultInterface callback, String uid) throws IOException {
        registerToken(callback, PrefsUtil.getPushToken(context), uid);
    }

    private static void registerToken(final ServerUtil.ResultInterface callback, final String token, final String uid) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The callback is called however ServerUtil calls it; nothing here moves it onto
                // the main thread.
                ServerUtil.registerToken(callback, token, uid);
            }
        }).start();
    }
}
