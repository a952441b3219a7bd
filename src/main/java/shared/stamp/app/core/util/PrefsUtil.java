/*
 * Wraps one private SharedPreferences file under named keys. saveAppInfo copies three fields of a
 * JSON reply, the token and uid getters and setters each use their own key, and clear and
 * clearUserData remove keys.
 */
package shared.stamp.app.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's stored values: the app info from the server, the push token and the member id.
 */
public class PrefsUtil {
    public static final String KEY_FIRST_LAUNCH = "first_launch";
    public static final String KEY_SOCIAL_LOGIN = "social_login";
    public static final String versionKey = "version";

    public static final String KEY_PUSH_TOKEN = "push_token";
    public static final String KEY_UID = "uid";

    public static SharedPreferences prefs(Context context) {
        // Every method goes through this one file, so all keys here share one namespace.
        return context.getSharedPreferences("cafelunb", Context.MODE_PRIVATE);
    }

    /**
     * Returns null for a key never saved.
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    /**
     * Keeps the version and the two flags of the app info the server answered.
     */
    public static void saveAppInfo(Context context, String json) {
        try {
            // Malformed JSON saves nothing; the error is only printed.
            JSONObject obj = new JSONObject(json);
            SharedPreferences.Editor editor = prefs(context).edit();
            for (String key : new String[]{versionKey, KEY_FIRST_LAUNCH, KEY_SOCIAL_LOGIN}) {
                // optString turns numbers into text, so {"version":3} stores "3". A key missing
                // from the reply gives null, and putString treats null as removing the stored
                // value.
                editor.putString(key, obj.optString(key, null));
            }
            // apply updates memory at once and writes to disk in the background, so a read right
            // after sees the new values.
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getPushToken(Context context) {
        return getString(context, KEY_PUSH_TOKEN);
    }

    public static void savePushToken(Context context, String token) {
        prefs(context).edit().putString(KEY_PUSH_TOKEN, token).apply();
    }

    public static String getUid(Context context) {
        return getString(context, KEY_UID);
    }

    public static void setUid(Context context, String uid) {
        prefs(context).edit().putString(KEY_UID, uid).apply();
    }

    /**
     * Forgets the signed-in member.
     */
    public static void clearUserData(Context context) {
        prefs(context).edit().remove(KEY_UID).apply();
    }

    /**
     * Forgets the member and the push token; the app info stays, since the screens read it.
     */
    public static void clear(Context context) {
        // Unlike clearUserData, this also drops the token, so a later registerMember would send a
        // null token.
        prefs(context).edit().remove(KEY_UID).remove(KEY_PUSH_TOKEN).apply();
    }
}
