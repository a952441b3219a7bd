/*
 * Hosts a WaldWebView page opened from the "external_url" extra and reports an outcome to the
 * screen that started it. Page actions arrive through the WebViewCallback methods and set
 * orderDone, mainReturned and resultUrl; finish() turns those three into the result code and URL
 * extra. In-app links open another instance of this activity for a result, and onActivityResult
 * passes a home or order result down by finishing in turn. Payment results go back into the page
 * as JavaScript calls, and withdrawal may pass through a Kakao step before the page's withdraw()
 * is called.
 */
package co.kr.tordeno.cafelunb;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.kr.tordeno.cafelunb.push.MessagingService;
import co.kr.tordeno.cafelunb.util.GpsInfo;

import com.kakao.usermgmt.LoginButton;

import shared.stamp.app.core.PayRequestCodes;
import shared.stamp.app.core.session.PaymentSession;
import shared.stamp.app.core.util.PaymentResults;
import shared.stamp.app.core.util.PrefsUtil;

import e.b.a.p;
import e.b.d.f;

public class ExternalWebViewActivity extends Activity implements
        WaldWebView.WebViewCallback, MessagingService.PushListener, PaymentSession.SessionListener {

    /**
     * A value of 3 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so callers can tell a return
     * to the main page apart from those two.
     */
    public static int resultCodeHome = 3;

    public WaldWebView webView;
    public TextView titleView;
    public Handler handler;
    public ImageButton closeButton;

    public GpsInfo gpsInfo = null;
    public PaymentSession session;

    /**
     * Picks the closing animation in finish(): slide down when true, slide right otherwise.
     */
    public boolean modal = false;
    /**
     * orderDone and mainReturned choose the result code in finish(). resultUrl is the URL handed
     * back with that code, or null for none.
     */
    public boolean orderDone = false;
    public boolean mainReturned = false;
    public String resultUrl = null;

    /**
     * Writes the three extras that onCreate reads back, so the keys must match there.
     */
    public static void putLaunchExtras(Intent intent, String url, String title, boolean modal) {
        intent.putExtra("external_url", url);
        intent.putExtra("external_title", title);
        intent.putExtra("is_modal", modal);
    }

    @Override
    public void logOut() {
        // f.c().e receives a callback whose k() is empty, so the jump to FirstActivity is posted
        // right away and does not depend on that callback.
        f.c().e(new e.b.d.h.a_2() {

            @Override
            public void k() {

            }
        });
        handler.post(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent(ExternalWebViewActivity.this, FirstActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every activity in the task, leaving
                // FirstActivity as the only screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    public void clickBack(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external);

        this.handler = new Handler(getMainLooper());

        webView = findViewById(R.id.externalWebView);

        Intent intent = getIntent();
        String url = intent.getStringExtra("external_url");
        String title = intent.getStringExtra("external_title");
        modal = intent.getBooleanExtra("is_modal", false);

        final RelativeLayout topView = findViewById(R.id.topView);

        topView.setBackgroundColor(Color.WHITE);
        closeButton = findViewById(R.id.closeButton);

        // Only URLs containing "ppcard" show the top bar, in white with a black title and close
        // icon. The title is set only when the extra is non-empty; otherwise the layout's text
        // stays.
        if (url.contains("ppcard")) {
            topView.setVisibility(View.VISIBLE);

            titleView = findViewById(R.id.titleTextView);
            titleView.setTextColor(Color.BLACK);
            if (title != null && title.length() > 0) {
                titleView.setText(title);
            }
            closeButton.setColorFilter(Color.BLACK);
        } else {
            topView.setVisibility(View.GONE);
        }

        // initGps runs before the URL is rewritten, so coordinates can be added to the first load
        // when permission is already granted.
        initGps();

        webView.setCallback(this, true);
        webView.loadUrl(rewriteUrl(url));
        // The root URL gets the same rewritten form as the loaded URL, computed by a second
        // rewriteUrl call.
        webView.setRootUrl(rewriteUrl(url));
    }

    // Location is only used once the fine location permission is granted
    public final void initGps() {

        // Before Android 6.0 permission is granted at install, so the runtime check applies only
        // from M onward. Without the permission gpsInfo stays null, and rewriteUrl treats that as
        // having no location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        // The GpsInfo is created once and then reused; onResume calls this method again, so every
        // resume requests a location.
        if (gpsInfo == null) {
            gpsInfo = new GpsInfo(this);
        }
        gpsInfo.getLocation();
    }

    @Override
    public void finish() {
        Intent data = null;
        // mainReturned wins over everything and gives resultCodeHome with resultUrl. Otherwise: no
        // order gives RESULT_CANCELED; an order with no URL, as after refreshPage, gives RESULT_OK
        // alone; an order with a URL gives RESULT_OK with it.
        if (mainReturned) {
            data = new Intent();
            data.putExtra(MainActivity.urlExtraKey, resultUrl);
            setResult(resultCodeHome, data);
        } else {
            if (!orderDone) {
                setResult(RESULT_CANCELED);
            } else {
                if (resultUrl == null) {
                    setResult(RESULT_OK);
                } else {
                    data = new Intent();
                    data.putExtra(MainActivity.urlExtraKey, resultUrl);
                    setResult(RESULT_OK, data);
                }
            }
        }
        // The result has to be set before super.finish() so that the caller receives it.
        super.finish();
        overridePendingTransition(R.anim.hold, modal ? R.anim.slide_out_up_to_down
                : R.anim.slide_out_left_to_right);
    }

    @Override
    public void closeView() {
        finish();
    }

    @Override
    public void refreshPage() {
        // Only marks the order as done; nothing reloads, so the next finish returns RESULT_OK with
        // whatever resultUrl holds.
        orderDone = true;
    }

    @Override
    public void requestLocation() {

    }

    public void onPushMessage() {

    }

    @Override
    public void openExternal(String url) {

    }

    @Override
    public void showSideMenu(String url) {

    }

    @Override
    public void closeSideMenu() {

    }

    @Override
    public void openInApp(String url) {
        // A URL containing "order_main.php" closes this screen with RESULT_OK and that URL. One
        // containing "webui_v2/main" closes it with resultCodeHome. Any other URL opens a nested
        // copy of this screen, without a title and not modal.
        if (url.contains("order_main.php")) {
            resultUrl = url;
            orderDone = true;
            finish();
        } else if (url.contains("webui_v2/main")) {
            resultUrl = url;
            mainReturned = true;
            finish();
        } else {
            handler.post(new Runnable() {
                // The launch is posted so that it runs on the main thread. Store-select pages get
                // their own request code, but onActivityResult handles both codes alike.
                public void run() {
                    Intent intent = new Intent(getApplicationContext(),
                            ExternalWebViewActivity.class);
                    putLaunchExtras(intent, url, null, false);
                    if (url.contains("store_select")) {
                        startActivityForResult(intent, MainActivity.storeSelectRequestCode);
                    } else {
                        startActivityForResult(intent, MainActivity.externalRequestCode);
                    }
                    overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.hold);
                }
            });
        }
    }

    @Override
    public void openPopup(String url) {
        // Only URLs containing "order.php" are acted on, and other popup URLs are ignored.
        // "order_main.php" does not contain "order.php", so this method and openInApp match
        // different pages.
        if (url.contains("order.php")) {
            resultUrl = url;
            orderDone = true;
            finish();
        }
    }

    @Override
    public void clickSideMenu(String url) {

    }

    @Override
    public void startPayment(String url) {

        Intent intent = new Intent(getApplicationContext(), PayWebViewActivity.class);
        PayWebViewActivity.putUrl(intent, url);
        // Its RESULT_OK reply comes back through onActivityResult and is passed to the page's
        // pay_result function.
        startActivityForResult(intent, PayRequestCodes.payRequestCode);
        overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent responseIntent) {
        // Each branch needs a matching request code, and the first two also need RESULT_OK.
        // Anything unmatched, such as a cancelled payment, falls through to super.
        if (requestCode == PaymentResults.requestCode && resultCode == RESULT_OK) {
            String resultType = responseIntent.getStringExtra("resultType");
            Log.i("kis", "resultType : " + resultType);
            Log.i("kis", "resultCode : " + resultCode);

            PaymentResults.handleResult(responseIntent, new PaymentResults.PaymentResultListener() {

                @Override
                public void onResult(String orderNo, String resultCode) {
                    // A null code becomes "", so the script gets an empty string rather than the
                    // text "null". For example, order "A1" with code "0000" loads
                    // javascript:order_payment('A1', '0000').
                    if (resultCode == null)
                        resultCode = "";
                    webView.loadUrl(
                            "javascript:order_payment('" + orderNo + "', '" + resultCode + "')");
                }

            });
        } else if (requestCode == PayRequestCodes.payRequestCode && resultCode == RESULT_OK) {
            String payResult = responseIntent.getExtras().getString("key_pay_result");
            webView.loadUrl("javascript:pay_result('" + payResult + "')");
        } else if ((requestCode == MainActivity.storeSelectRequestCode || requestCode == MainActivity.externalRequestCode)
                && (resultCode == resultCodeHome || (resultCode == RESULT_OK && responseIntent != null))) {
            // A nested page's home or order result is handed on to the screen below.
            resultUrl = responseIntent.getStringExtra(MainActivity.urlExtraKey);
            // If a child returns 3, mainReturned is set and this screen also finishes with 3 and
            // the same URL. If a child returns RESULT_OK, this screen finishes with RESULT_OK.
            // Either way the result moves down one level per screen.
            mainReturned = resultCode == resultCodeHome;
            orderDone = true;
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, responseIntent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        initGps();
        // This screen is the push listener only while it is resumed; onPause clears it again.
        MessagingService.setPushListener(this);

        // A new PaymentSession is created on every resume. p.w().t() is called before
        // p.w().r(session), and onPause calls p.w().t() again.
        session = new PaymentSession();
        session.setListener(this);
        p.w().t();
        p.w().r(session);
    }

    @Override
    public void onPause() {
        super.onPause();

        // gpsInfo is null when permission was never granted, hence the null check.
        if (gpsInfo != null) {
            gpsInfo.stopUsingGPS();
        }
        MessagingService.setPushListener(null);

        p.w().t();
    }

    @Override
    public String rewriteUrl(String url) {

        // Coordinates are added only when the URL has no "lon=" yet. For example, "/a" becomes
        // "/a?lon=127.0&lat=37.5", while "/a?x=1" gets "&lon=127.0&lat=37.5". With no location the
        // URL comes back unchanged.
        if (gpsInfo != null && gpsInfo.canGetLocation() && !url.contains("lon=")) {
            url += (url.contains("?") ? "&" : "?") + "lon=" + gpsInfo.getLongitude()
                    + "&lat=" + gpsInfo.getLatitude();
        }
        Log.e("test", "attachLonLat : " + url);
        return url;
    }

    @Override
    public void showAlert(final String title, final String message) {
        new Thread(new Runnable() {
            public void run() {
                // The dialog is built and shown on the UI thread. It cannot be cancelled, so its
                // single button is the only way to close it.
                runOnUiThread(new Runnable() {
                    public void run() {

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                                ExternalWebViewActivity.this, R.style.MyAlertDialogStyle);

                        alertDialog.setTitle(title);
                        alertDialog.setMessage(message);
                        alertDialog.setPositiveButton("확인",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onKakaoLoginFailed(e.b.e.e.a_2 errorResult) {
    }

    @Override
    public void onKakaoLogin(e.b.d.j.a_2 result) {
        // After a Kakao login is reported here, the "kakao" unlink runs again from the start.
        unlinkMember("kakao");
    }

    @Override
    public void unlinkMember(String service) {
        if (service.contains("kakao")) {
            // f.c().f gets a callback: i() and g() go on to callWithdraw, j() opens
            // showLogoutDialog so the user can log in, and e() only passes the exception text on.
            // Services other than kakao withdraw directly.
            f.c().f(new e.b.d.h.c_2() {
                @Override
                public void i() {
                    Log.d("test", "onNotSignedUp");
                    callWithdraw();
                }

                @Override
                public void e(e.b.c.c_2 exception) {
                    e.b.e.f.e.a_2.e(exception.toString());
                }

                @Override
                public void j(e.b.c.c_2 exception) {
                    Log.d("test", "onSessionClosed");
                    showLogoutDialog();
                }

                @Override
                public void g(Long userId) {
                    callWithdraw();
                }
            });
        } else {
            callWithdraw();
        }
    }

    public void showLogoutDialog() {
        new Thread(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                                ExternalWebViewActivity.this, R.style.MyAlertDialogStyle);
                        alertDialog.setMessage("카카오 계정이 로그아웃 상태입니다. 로그인 후 서비스 " +
                                "연결해제를 계속 진행해 주세요");
                        alertDialog.setPositiveButton(getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        new Thread(new Runnable() {
                                            public void run() {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        // Once OK is pressed, an invisible LoginButton is
                                                        // attached to the first child of the content view,
                                                        // clicked, and removed, so the login starts without
                                                        // a visible button.
                                                        final LoginButton btnOriginLogin = new LoginButton(
                                                                ExternalWebViewActivity.this);
                                                        ViewGroup contentView = (ViewGroup) ((ViewGroup)
                                                                findViewById(android.R.id.content))
                                                                .getChildAt(0);
                                                        contentView.addView(btnOriginLogin);
                                                        btnOriginLogin.setVisibility(View.INVISIBLE);
                                                        btnOriginLogin.callOnClick();
                                                        contentView.removeView(btnOriginLogin);
                                                    }
                                                });
                                            }
                                        }).start();
                                    }
                                });
                        alertDialog.show();
                    }
                });
            }
        }).start();
    }

    @Override
    public void finishUnlink() {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        ExternalWebViewActivity.this, R.style.MyAlertDialogStyle);
                alertDialog.setMessage("회원탈퇴가 완료되었습니다");
                alertDialog.setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Stored prefs are cleared only when OK is pressed; closing the
                                // dialog any other way leaves the prefs and the current screen as
                                // they are.
                                PrefsUtil.clear(ExternalWebViewActivity.this);
                                Intent intent = new Intent(ExternalWebViewActivity.this, FirstActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        });
                alertDialog.show();
            }
        });
    }

    public void callWithdraw() {
        // The withdrawal itself runs in the page's withdraw() function.
        webView.loadUrl("javascript:withdraw()");
    }
}
