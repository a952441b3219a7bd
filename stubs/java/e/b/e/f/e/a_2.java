package e.b.e.f.e;

import android.util.Log;

/**
 * Stand-in for the Kakao SDK's logger.
 */
public class a_2 {
    public static void e(String message) {
        Log.e("KakaoSDK", message);
    }
}
