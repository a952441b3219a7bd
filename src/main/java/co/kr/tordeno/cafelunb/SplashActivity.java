/*
 * Startup screen that fetches the app info on a background thread, stores it, and after a splash
 * of at least about 800 ms sends the user to the main screen or the first-launch screen. onCreate
 * sets startTime before starting the fetch, so every delay is measured from creation. Each path to
 * routeNextScreen is posted to the main looper, so it runs only after onCreate has returned and
 * pushToken has been read. The choice of screen rests on the stored push token and the
 * first-launch flag.
 */
package co.kr.tordeno.cafelunb;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.mimerex.stamp.WaldNDK;
import com.mimerex.stamp.util.ServerUtil;

import shared.stamp.app.core.PayRequestCodes;
import shared.stamp.app.core.api.ApiClient;
import shared.stamp.app.core.util.PrefsUtil;

import e.b.e.f.d_2;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    /**
     * Creation time in milliseconds; both splash delays subtract the time since it from 800.
     */
    public long startTime;
    /**
     * Read in onCreate; a non-empty value alone is enough to route to the main screen, where it is
     * also sent to the server.
     */
    public String pushToken;


    /**
     * The network call runs on a new thread, so this method returns before any answer arrives and
     * all routing happens later from the callback.
     */
    public void getAppinfo() {
        Log.e("test", "getAppinfo" + startTime);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {


                ServerUtil.getAppInfo(new ServerUtil.ResultInterface() {
                    @Override
                    public void callbackResult(String s) {
                        // Trimmed before parsing and before storing, so surrounding whitespace
                        // never reaches the saved info.
                        final String result = s.trim();
                        Log.e("test", "result app info : " + result);

                        try {
                            // A missing "result" key throws JSONException just as unparseable text
                            // does, so both end in the catch below.
                            JSONObject obj = new JSONObject(result);

                            // Only a "200" result saves the info and routes onward. Any other
                            // result leaves this screen up with no navigation; an answer that is
                            // not the app info routes by what is stored.
                            if (obj.getString("result").equalsIgnoreCase("200")) {
                                PrefsUtil.saveAppInfo(getApplicationContext(), result);

                                Log.e("test", "getAppinfo end : " + (System.currentTimeMillis() - startTime));


                                // This thread only hops back to the UI thread, where new Handler()
                                // binds to the main looper; a Handler built on a plain thread
                                // without a looper would throw.
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                // Keep the splash screen up for at least 800 ms in total
                                                Handler handler = new Handler();
                                                // Example: info stored 300 ms after creation gives
                                                // 800 - 300 = 500 ms; at 900 ms the delay is -100,
                                                // which Handler treats as zero, so routing happens
                                                // at once.
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        routeNextScreen();
                                                    }
                                                }, 800 - (System.currentTimeMillis() - startTime));

                                            }
                                        });

                                    }
                                });
                                t.start();


                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The main looper is named here because the callback thread need not
                            // have a looper of its own.
                            new Handler(getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    routeNextScreen();
                                }
                            }, 800 - (System.currentTimeMillis() - startTime));
                        }

                    }
                }, PayRequestCodes.appCode, "kokonut");


            }
        });
        t.start();
        Log.e("test", "getAppinfo end");


    }

    /**
     * Returns the Base64 SHA-1 digest, without line breaks, of the signing certificate; null when
     * package info is unavailable or no digest can be made.
     */
    public String getSignatureHash(Context context) {

        PackageInfo info = d_2.f(context, PackageManager.GET_SIGNATURES);

        if (info == null)
            return null;

        // The return inside the loop means only the first signature is hashed unless its digest
        // fails.
        for (Signature signature : info.signatures) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException e) {
                Log.w("test", "Unable to get MessageDigest. signature=" + signature, e);
            }
        }

        return null;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WaldNDK ndk = new WaldNDK();
        ndk.setTitleUrl(PayRequestCodes.baseUrl);

        // Must precede getAppinfo, whose delays are computed from this value.
        startTime = System.currentTimeMillis();
        getAppinfo();

        pushToken = PrefsUtil.getPushToken(this);

        // Bar colors need API 21, and the flag is what makes the window draw the bar backgrounds
        // so the colors show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.splash_back));
            window.setNavigationBarColor(getResources().getColor(R.color.splash_back));
        }

        Log.d("test", "hash key : " + getSignatureHash(getApplicationContext()));

    }


    /**
     * Copies any launch extras onto the main screen's intent, then finishes so back does not
     * return to the splash.
     */
    public final void openMainActivity() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
        finish();
    }

    public final void routeNextScreen() {
        String isFirst = PrefsUtil.getString(this, PrefsUtil.KEY_FIRST_LAUNCH);

        // Goes to main when a push token is stored or the first-launch flag is anything but "0",
        // a flag never stored included.
        if ((pushToken != null && !pushToken.equalsIgnoreCase("")) || !"0".equalsIgnoreCase(isFirst)) {

            try {
                // The token is sent without waiting; the answer is only logged and an IOException
                // is swallowed, so the main screen opens either way.
                ApiClient.sendPushToken(SplashActivity.this, new ServerUtil.ResultInterface() {
                    @Override
                    public void callbackResult(String s) {
                        Log.d("test", "result : " + s);
                    }
                }, pushToken);

            } catch (IOException e) {
                e.printStackTrace();
            }

            openMainActivity();

        } else {
            // Reached only with no stored token and the flag exactly "0", ignoring case.
            startActivity(new Intent(SplashActivity.this, FirstActivity.class));
            finish();
        }

    }

}
