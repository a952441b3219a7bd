/*
 * Hosts the app's main web screen and the side menu and side alert panels, and answers the calls
 * those pages make. onCreate builds each panel's URL from the member id and the site code, adding
 * longitude and latitude when a location is known, then loads the main page and handles any
 * notification extras. Pages open other pages as new instances of this activity, as
 * ExternalWebViewActivity popups or as the payment screen. Their results come back through
 * onActivityResult, and finish passes a result up to whichever activity launched this one. A
 * "home" result can therefore climb the stack of these activities until it reaches the one already
 * showing the target page.
 */
package co.kr.tordeno.cafelunb;

import android.Manifest;
import android.app.AlertDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.kr.tordeno.cafelunb.push.MessagingService;
import co.kr.tordeno.cafelunb.util.GpsInfo;

import com.kakao.usermgmt.LoginButton;
import com.mimerex.stamp.WaldNDK;
import com.mimerex.stamp.util.ServerUtil;

import shared.stamp.app.core.PayRequestCodes;
import shared.stamp.app.core.api.ApiClient;
import shared.stamp.app.core.session.PaymentSession;
import shared.stamp.app.core.util.PaymentResults;
import shared.stamp.app.core.util.PrefsUtil;

import e.b.a.p;
import e.b.d.f;

import java.io.IOException;

/**
 * Every web view registers this activity as its callback, so actions from the pages arrive here as
 * method calls such as openInApp, openPopup, startPayment, showAlert or unlinkMember.
 */
public class MainActivity extends AppCompatActivity implements WaldWebView.WebViewCallback, PaymentSession.SessionListener, MessagingService.PushListener {

    /**
     * Run once a side panel's slide-out animation has ended and its layout has been set to GONE,
     * so the next screen is opened only after the panel is off screen. Callers may pass null when
     * nothing should follow.
     */
    public interface DoneCallback {
        void onDone();
    }

    /**
     * Matched against the request code in onActivityResult. A successful login result stores the
     * returned member id and reloads the main page.
     */
    public static int loginRequestCode = 101;
    /**
     * Used instead of externalRequestCode whenever the launched URL contains "store_select". The
     * result's URL is then loaded into the main web view.
     */
    public static int storeSelectRequestCode = 104;
    /**
     * Request code for pages opened through openInApp or openPopup. Besides RESULT_OK, the result
     * code ExternalWebViewActivity.resultCodeHome is also handled for this request.
     */
    public static int externalRequestCode = 105;

    /**
     * Extra under which a login result carries the member id.
     */
    public static String uidExtraKey = "get_uid";

    /**
     * Extra that carries a URL back to the caller. finish writes it, and onActivityResult reads it
     * for store select, external and home results.
     */
    public static String urlExtraKey = "key_url";

    @BindView(R.id.closeButton)
    public ImageButton closeButton;

    @BindView(R.id.mainWebView)
    public WaldWebView mainWebView;

    @BindView(R.id.sideMenuLayout)
    public RelativeLayout sideMenuLayout;

    @BindView(R.id.sideAlertLayout)
    public RelativeLayout sideAlertLayout;

    @BindView(R.id.notOnlineLayout)
    public RelativeLayout notOnlineLayout;

    @BindView(R.id.sideMenuWebView)
    public WaldWebView sideMenuWebView;

    @BindView(R.id.sideAlertWebView)
    public WaldWebView sideAlertWebView;

    @BindView(R.id.blowView)
    public View blowView;

    @BindView(R.id.alertBlowView)
    public View alertBlowView;

    /**
     * Builds every page URL. onCreate gives it the base URL before the first side menu, side alert
     * or main URL is built from it.
     */
    public WaldNDK urlBuilder = new WaldNDK();

    /**
     * Taken from preferences, with "paperlot" as the fallback when nothing is stored or the stored
     * value is empty. A successful login result replaces it and writes it back to preferences.
     */
    public String memberId;

    /**
     * Stays null until location can be read. On Android M and later that needs the fine location
     * permission to be granted. Each place that appends lon and lat to a URL first checks that
     * this is not null.
     */
    public GpsInfo gpsInfo = null;

    /**
     * Bound to the main looper, so activity starts posted from web view callbacks run on the UI
     * thread.
     */
    public Handler uiHandler;

    /**
     * Non-null while the update dialog is showing. checkForUpdate runs on every onResume and
     * returns early while this is set, so dialogs do not stack up. Pressing the dialog's button
     * clears it.
     */
    public AlertDialog.Builder pendingDialog = null;

    /**
     * URL to hand back to the caller in finish. The home-result branch of onActivityResult sets
     * it.
     */
    public String resultUrl = null;

    /**
     * Set by refreshPage when the main web view is not on the main page. finish then reports
     * RESULT_OK instead of RESULT_CANCELED.
     */
    public boolean finishWithResult = false;

    /**
     * When true, finish passes resultUrl up with resultCodeHome. This takes priority over
     * finishWithResult.
     */
    public boolean externalResultPending = false;

    /**
     * Replaced with a new session on each onResume.
     */
    public PaymentSession session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The bound views are used below, so binding has to happen right after setContentView.
        ButterKnife.bind(this);

        uiHandler = new Handler(getMainLooper());

        // An empty stored id counts the same as a missing one. Both fall back to the default
        // below.
        memberId = PrefsUtil.getUid(this);
        if (memberId == null || memberId.length() == 0)
            memberId = "paperlot";

        urlBuilder.setTitleUrl(PayRequestCodes.baseUrl);

        // Permission is requested before startGps. On Android M and later the permission answer
        // arrives later, so on a first launch startGps finds no grant and leaves gpsInfo null.
        ApiClient.requestToken(this);

        //call method for request location permission through user
        requestLocationPermission();

        //method for starting gps
        startGps();

        // The side menu URL never carries coordinates, while the side alert URL below gets them
        // when gpsInfo already exists.
        String sideMenuUrl = urlBuilder.getUrlFromUrl("side_menu.php?pid=", PayRequestCodes.siteCode, memberId);
        sideMenuWebView.setRootUrl(sideMenuUrl);
        sideMenuWebView.loadUrl(sideMenuUrl);
        sideMenuWebView.setCallback(this, false);

        String sideAlertUrl = urlBuilder.getUrlFromUrl("side_alert.php?pid=", PayRequestCodes.siteCode, memberId);
        // gpsInfo is non-null here only if startGps could create it, that is, when permission was
        // already granted or the device runs below Android M.
        if (gpsInfo != null)
            //request about location
            sideAlertUrl += "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();

        //load side alert page
        sideAlertWebView.loadUrl(sideAlertUrl);
        sideAlertWebView.setRootUrl(sideAlertUrl);
        sideAlertWebView.setCallback(this, false);

        //load main page
        String mainUrl = getIntent().getStringExtra("main_url");
        // No "main_url" extra means this instance is the root screen, so the default main page is
        // built. Instances started by openInApp receive their page through putMainUrl instead.
        if (mainUrl == null) {
            mainUrl = urlBuilder.getMainURL(PayRequestCodes.siteCode, memberId, PayRequestCodes.appCode);
        }
        mainWebView.setErrorImageView(notOnlineLayout);
        mainWebView.setCallback(this, false);
        // The root URL has to be set before handleNotificationIntent, which reads the root path to
        // decide whether this is the main screen.
        mainWebView.setRootUrl(mainUrl);
        // rewriteUrl appends the current longitude and latitude unless the URL already has a
        // "lon=" parameter.
        mainWebView.loadUrl(rewriteUrl(mainUrl));

        // Runs last, after the main web view has its root URL.
        handleNotificationIntent();
    }

    /**
     * Stores the page that the new instance's onCreate loads instead of the default main URL.
     */
    public static void putMainUrl(Intent intent, String mainUrl) {
        intent.putExtra("main_url", mainUrl);
    }

    /**
     * Runtime permissions exist only from Android M, so older devices return at once. When the
     * system says a rationale should be shown, a dialog explains why location is needed before
     * asking. Both paths use request code 200, which onRequestPermissionsResult checks.
     */
    public final void requestLocationPermission() {
        //location permission method

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {

                new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                        .setTitle("위치 정보 권한")
                        .setMessage("매장정보 확인 시 위치정보가 필요합니다. 위치정보 권한을 허용하시겠습니까?")
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
                            }
                        }).create().show();
            }
            else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
            }
        }
    }

    /**
     * Looks only at the first grant result, which belongs to fine location. When it is granted,
     * this creates gpsInfo if needed and reloads the main web view with a freshly built main URL
     * plus lon and lat. That URL is always the default main URL, even if the page was started with
     * a main_url extra.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Called with the result of the location permission request; reloads the main page with the location once granted

        if (requestCode == 200 && grantResults.length > 0 && grantResults[0] ==  PackageManager.PERMISSION_GRANTED) {
            Log.d("test", "LOCATION Permission always deny");

            if(gpsInfo == null)
                gpsInfo = new GpsInfo(this);

            gpsInfo.getLocation();

            String mainUrl = urlBuilder.getMainURL(PayRequestCodes.siteCode, memberId, PayRequestCodes.appCode);

            if (gpsInfo != null)
                mainUrl += "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();

            Log.d("test", "main: " + mainUrl);
            mainWebView.loadUrl(mainUrl);
        }
    }

    /**
     * Acts on notification extras only when this instance's root path contains "main". Pages
     * opened in other instances ignore the extras they inherit.
     */
    public final void handleNotificationIntent() {

        String curPage = mainWebView.getRootPath();
        Log.d("test", "controlPushIntent : " + curPage);

        if (!curPage.contains("main")) {
            return;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String url = null;
            // A "NotificationLink" extra takes precedence. When it is present and not null, the
            // title check below is never reached.
            if (extras.containsKey("NotificationLink")) {
                String notiLink = extras.getString("NotificationLink");
                if (notiLink != null) {
                    // "NOTICE" and "COUPON" are matched without regard to case. Either one opens
                    // its page in the app with coordinates when known. Any other value is treated
                    // as a link for an external app.
                    if (notiLink.equalsIgnoreCase("NOTICE")) {
                        url = urlBuilder.getUrlFromUrl("notice.php?pid=", PayRequestCodes.siteCode, memberId);
                        if (gpsInfo != null) {
                            url += "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
                        }
                    } else if (notiLink.equalsIgnoreCase("COUPON")) {
                        url = urlBuilder.getUrlFromUrl("coupon_book.php?pid=", PayRequestCodes.siteCode, memberId);
                        if (gpsInfo != null) {
                            url += "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
                        }
                    } else {
                        openExternal(notiLink);
                        return;
                    }

                    openInApp(url);
                    return;
                }
            }

            // This check runs only when there is no non-null link. A title that starts with "["
            // opens the order list.
            if (extras.containsKey("NotificationTitle")) {
                String title = extras.getString("NotificationTitle");
                if (title.startsWith("[")) {
                    openOrderList();
                }
            }
        }
    }

    /**
     * Creates gpsInfo on first use and asks it for a location. On Android M and later it does
     * nothing until fine location is granted. onResume calls it again after every onPause has
     * stopped GPS.
     */
    public final void startGps() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //check version


            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            if(gpsInfo == null)
                gpsInfo = new GpsInfo(this);
        }
        else {
            if (gpsInfo == null)
                gpsInfo = new GpsInfo(this);
        }

        gpsInfo.getLocation();
    }

    public String getPageName(String url) {
        //get page name from url

        String path = Uri.parse(url).getPath();
        return path.replace("/webui_v2/", "").replace(".php", "");
    }

    /**
     * Opens the order list as a separate in-app page through openInApp.
     */
    public void openOrderList() {
        openInApp(urlBuilder.getOrderListUrl(PayRequestCodes.siteCode, memberId));
    }

    /**
     * Confirming closes this activity through the overridden finish, so the usual result is still
     * set.
     */
    public final void showExitConfirm() {
        AlertDialog.Builder mDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        mDialog.setMessage("종료하시겠습니까?");
        mDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                MainActivity.this.finish();
            }
        });
        mDialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                //cancel exit question dialog
                dialog.dismiss();
            }
        });
        mDialog.show();
    }
    /**
     * The background thread only hands the work to the UI thread, where the dialog is built.
     * Pressing OK puts an invisible Kakao LoginButton into the first child of the content view,
     * clicks it in code and removes it again. The user never sees the button; only its click
     * handler runs.
     */
    public void showLogoutDialog() {
        //asks the user to log in to Kakao again through a hidden login button

        //background Thread
        Thread thread = new Thread(new Runnable() {
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder mDialog = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle);
                        mDialog.setMessage("카카오 계정이 로그아웃 상태입니다. 로그인 후 서비스 연결해제를 계속 진행해 주세요");
                        mDialog.setPositiveButton(MainActivity.this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                Thread loginThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The button is attached to the view hierarchy
                                                // before callOnClick and removed right after.
                                                LoginButton tempLoginButton = new LoginButton(MainActivity.this);
                                                ViewGroup currView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
                                                currView.addView(tempLoginButton);
                                                tempLoginButton.setVisibility(View.INVISIBLE);
                                                tempLoginButton.callOnClick();
                                                currView.removeView(tempLoginButton);
                                            }
                                        });
                                    }
                                });
                                loginThread.start();
                            }
                        });
                        mDialog.show();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Prompts the user to update and cannot be cancelled. pendingDialog holds the builder so
     * checkForUpdate will not show a second one.
     */
    public void showUpdateDialog() {
        new Thread(new Runnable() {
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        pendingDialog = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle);
                        pendingDialog.setTitle("업데이트");
                        pendingDialog.setMessage("새로운 버전이 출시 되었습니다 앱을 업데이트 해 주세요");
                        pendingDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                pendingDialog = null;
                                dialog.dismiss();

                                //open the app's page in the market, or in the Play Store website as fallback
                                String appPackageName = MainActivity.this.getPackageName();
                                try {
                                    // Tries the market app first. If no activity can handle the
                                    // market URI, it falls back to the store's web page for the
                                    // same package.
                                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException e) {
                                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        });
                        pendingDialog.setCancelable(false);
                        pendingDialog.show();
                    }
                });
            }
        }).start();
    }

    /**
     * The layout is made visible before the animations start, so the fade-in of the dim view and
     * the slide-in from the right can be seen. The callback argument is never run here.
     */
    public final void showSideAlert(final DoneCallback callback) {

        sideAlertLayout.setVisibility(View.VISIBLE);

        //Alpha Animation
        Animation alphaAnimation = new AlphaAnimation(0.f, 1.f);
        alphaAnimation.setDuration(500);

        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        //Side Alert Animation
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right_to_left);
        anim.setDuration(500);

        alertBlowView.startAnimation(alphaAnimation);
        sideAlertWebView.startAnimation(anim);
    }

    /**
     * The layout is hidden only when the slide-out ends, and the callback then runs. This lets
     * clickSideMenu navigate once the panel is gone.
     */
    public final void hideSideAlert(final DoneCallback callback) {

        //Alpha Animation
        Animation alphaAnimation = new AlphaAnimation(1.f, 0.f);
        alphaAnimation.setDuration(500);

        //Side Alert Animation
        final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left_to_right);
        anim.setDuration(500);
        // The listener sits on the slide animation rather than the fade. Both last 500 ms, so they
        // end together.
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                sideAlertLayout.setVisibility(View.GONE);

                if (callback != null) {
                    callback.onDone();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        sideAlertWebView.startAnimation(anim);
        alertBlowView.startAnimation(alphaAnimation);
    }

    /**
     * Works like hideSideAlert but for the side menu. Its panel slides out to the left.
     */
    public final void hideSideMenu(final DoneCallback callback) {

        //Alpha Animation
        Animation alphaAnimation = new AlphaAnimation(1.f, 0.f);
        alphaAnimation.setDuration(500);

        //Side Menu Animation
        final Animation sideMenuAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_right_to_left);
        sideMenuAnimation.setDuration(500);
        sideMenuAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                sideMenuLayout.setVisibility(View.GONE);

                if (callback != null) {
                    callback.onDone();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        sideMenuWebView.startAnimation(sideMenuAnimation);
        blowView.startAnimation(alphaAnimation);
    }

    /**
     * The stored version comes from preferences, and nothing is done while no version is stored.
     * An update is offered only when the stored version is greater than "1.0.3".
     */
    public final void checkForUpdate() {

        //for dialog condition
        if (pendingDialog != null)
            return;


        String version = PrefsUtil.getString(this, PrefsUtil.versionKey);
        if (version != null) {

            //compare application version and current version of server
            int result = compareVersions(version, "1.0.3");
            if (result > 0)
                showUpdateDialog();
        }
    }

    /**
     * Returns the sign of version1 compared with version2, splitting on dots and skipping equal
     * leading parts. "1.0.10" against "1.0.3" first differs at index 2, where 10 > 3 gives 1.
     * "1.0" against "1.0.3" runs out at index 2 and compares the lengths, so 2 - 3 gives -1. Parts
     * that differ are parsed with Integer.valueOf, which throws NumberFormatException for
     * non-digits.
     */
    public int compareVersions(String version1, String version2) {

        // method for compare application version

        String[] levels1 = version1.split("\\.");
        String[] levels2 = version2.split("\\.");
        int i;
        for (i = 0; i < levels1.length && i < levels2.length && levels1[i].equals(levels2[i]); i++) {
        }
        // If either array runs out, the longer one counts as greater. Otherwise the first unequal
        // parts are compared as integers, so "10" is greater than "9".
        return Integer.signum((i >= levels1.length || i >= levels2.length) ? levels1.length - levels2.length : Integer.valueOf(levels1[i]).compareTo(Integer.valueOf(levels2[i])));
    }

    /**
     * Calls the page's withdraw() JavaScript function in the main web view.
     */
    public void runWithdrawScript() {
        mainWebView.loadUrl("javascript:withdraw()");
    }

    /**
     * The side menu takes priority. The alert panel is closed only when the menu is not showing.
     */
    @Override
    public void closeSideMenu() {
        new Thread(new Runnable() {
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (sideMenuLayout.getVisibility() == View.VISIBLE) {
                            hideSideMenu(null);
                        } else if (sideAlertLayout.getVisibility() == View.VISIBLE) {
                            hideSideAlert(null);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void logOut() {
        // The callback passed here has an empty k() body. The restart below is posted at once and
        // does not wait for that callback.
        f.c().e(new e.b.d.h.a_2() {
            @Override
            public void k() {
            }
        });

        uiHandler.post(new Runnable() {
            public void run() {
                //flag delete activities when ended current activity
                Intent mStartActivity = new Intent(MainActivity.this, FirstActivity.class);

                // NEW_TASK together with CLEAR_TASK removes every activity in the task, so
                // FirstActivity becomes the only screen and back cannot return to these pages.
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                MainActivity.this.startActivity(mStartActivity);
            }
        });
    }

    /**
     * Shows a completion dialog. Pressing OK clears all preferences, the stored member id
     * included, and then restarts at FirstActivity with the task cleared, just as logOut does.
     */
    @Override
    public void finishUnlink() {
        new Thread(new Runnable() {
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder mDialog = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle);

                        //setting content about dialog
                        mDialog.setMessage("회원탈퇴가 완료되었습니다");
                        mDialog.setPositiveButton(MainActivity.this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                PrefsUtil.clear(MainActivity.this);

                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        //flag delete activities when ended current activity
                                        Intent mStartActivity = new Intent(MainActivity.this, FirstActivity.class);

                                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        MainActivity.this.startActivity(mStartActivity);
                                    }
                                });
                            }
                        });
                        mDialog.show();
                    }
                });
            }
        }).start();
    }

    /**
     * Appends the current coordinates only when a location can be read and the URL has no "lon="
     * yet, which keeps them from being added twice. For example, "a.php?x=1" becomes
     * "a.php?x=1&lon=..&lat=..", while "a.php" becomes "a.php?lon=..&lat=..".
     */
    @Override
    public String rewriteUrl(String url) {
        if (gpsInfo != null && gpsInfo.canGetLocation()) {
            if (!url.contains("lon=")) {
                if (url.contains("?"))
                    url += "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
                else
                    url += "?lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
            }
        }

        Log.e("test", "attachLonLat : " + url);

        return url;
    }

    public void clickBack(View v) {
        finish();
    }

    /**
     * Closes whichever panel is open, and the side menu takes priority over the side alert.
     */
    public void clickCloseSideMenu(View v) {
        if (sideMenuLayout.getVisibility() == View.VISIBLE) {
            hideSideMenu(null);
        } else {
            if (sideAlertLayout.getVisibility() == View.VISIBLE) {
                hideSideAlert(null);
            }
        }
    }

    /**
     * Reloads only when ServerUtil reports that the device is online. Otherwise the tap does
     * nothing.
     */
    public void clickRefrsh(View v) {
        if (ServerUtil.isOnline(getApplicationContext())) {
            mainWebView.reload();
        }
    }

    /**
     * Works only while a side panel is showing, and otherwise returns without doing anything. The
     * panel is hidden first. In the done callback, "./" is stripped from the link and its page
     * name is compared with the main web view's current URL. A page that differs opens as a new
     * in-app screen, while the same page is reloaded in place. For example, "./notice.php?pid=1"
     * gives the page name "notice".
     */
    @Override
    public void clickSideMenu(final String url) {

        Thread thread;

        if (sideMenuLayout.getVisibility() == View.VISIBLE) {
            thread = new Thread(new Runnable() {
                public void run() {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            hideSideMenu(new DoneCallback() {
                                @Override
                                public void onDone() {
                                    String newUrl = url.replace("./", "");
                                    String page = getPageName(newUrl);
                                    if (!mainWebView.getUrl().contains(page)) {
                                        // The relative link is resolved against the fixed base URL
                                        // and "/webui_v2/" path.
                                        openInApp(PayRequestCodes.baseUrl + "/webui_v2/" + newUrl);
                                    } else {
                                        mainWebView.loadUrl(PayRequestCodes.baseUrl + "/webui_v2/" + newUrl);
                                    }
                                }
                            });
                        }
                    });
                }
            });
        } else if (sideAlertLayout.getVisibility() == View.VISIBLE) {
            thread = new Thread(new Runnable() {
                public void run() {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            hideSideAlert(new DoneCallback() {
                                @Override
                                public void onDone() {
                                    String newUrl = url.replace("./", "");
                                    String page = getPageName(newUrl);
                                    if (!mainWebView.getUrl().contains(page)) {
                                        openInApp(PayRequestCodes.baseUrl + "/webui_v2/" + newUrl);
                                    } else {
                                        mainWebView.loadUrl(PayRequestCodes.baseUrl + "/webui_v2/" + newUrl);
                                    }
                                }
                            });
                        }
                    });
                }
            });
        } else {
            return;
        }

        thread.start();
    }

    /**
     * URLs containing "ppcard" open in ExternalWebViewActivity, and every other URL opens in a new
     * instance of this activity with the URL as its main page, despite the flag's name. The start
     * is posted to the UI handler, so this may be called from any thread.
     */
    @Override
    public void openInApp(final String url) {
        Log.d("test", "url : " + url);

        boolean isExternalUrl = true;
        if (url.contains("ppcard")) {
            isExternalUrl = false;
        }

        final Intent intent;
        if (isExternalUrl) {
            intent = new Intent(getApplicationContext(), MainActivity.class);
            MainActivity.putMainUrl(intent, url);
        } else {
            intent = new Intent(getApplicationContext(), ExternalWebViewActivity.class);
            ExternalWebViewActivity.putLaunchExtras(intent, url, null, false);
        }

        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                // Store select pages report back under storeSelectRequestCode, so their result URL
                // is loaded into this screen. All other pages use externalRequestCode.
                if (url.contains("store_select")) {
                    startActivityForResult(intent, storeSelectRequestCode);
                } else {
                    startActivityForResult(intent, externalRequestCode);
                }
                // The new screen slides in from the right while this one holds. finish plays the
                // reverse animation.
                overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.hold);
            }
        });
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW. When no app can handle it, the exception
     * is printed and nothing else happens.
     */
    @Override
    public void openExternal(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * On the main page the web view reloads. On any other page nothing reloads; the activity is
     * only marked to return RESULT_OK once it finishes.
     */
    @Override
    public void refreshPage() {
        new Thread(new Runnable() {
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (MainActivity.this.mainWebView.getUrl().contains("webui_v2/main")) {
                            MainActivity.this.mainWebView.reload();
                        } else {
                            finishWithResult = true;
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Pushes the current coordinates into the page by calling its setLonLat(lon, lat) JavaScript
     * function. When location cannot be read, gpsInfo shows its settings alert instead. On Android
     * M and later nothing happens without the fine location permission.
     */
    @Override
    public void requestLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            //check location permission
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            } else {
                if (gpsInfo == null)
                    gpsInfo = new GpsInfo(getApplicationContext());

                if (!gpsInfo.canGetLocation()) {
                    gpsInfo.showSettingsAlert();
                } else {

                    //start gps
                    gpsInfo.getLocation();
                    Log.d("test", "lon : " + gpsInfo.getLongitude() + " lat : " + gpsInfo.getLatitude());
                    // The script load is posted to the web view, so it runs on the web view's own
                    // thread whichever thread called this method.
                    mainWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mainWebView.loadUrl("javascript:setLonLat('" + gpsInfo.getLongitude() + "', '" + gpsInfo.getLatitude() + "')");
                        }
                    });
                }
            }
        } else {
            if (gpsInfo == null)
                gpsInfo = new GpsInfo(getApplicationContext());

            if (!gpsInfo.canGetLocation()) {
                gpsInfo.showSettingsAlert();
            } else {
                gpsInfo.getLocation();
                Log.d("test", "lon : " + gpsInfo.getLongitude() + " lat : " + gpsInfo.getLatitude());
                mainWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mainWebView.loadUrl("javascript:setLonLat('" + gpsInfo.getLongitude() + "', '" + gpsInfo.getLatitude() + "')");
                    }
                });
            }
        }
    }

    /**
     * Popups are launched only while this activity is resumed, so a call that arrives in the
     * background is dropped rather than opening a screen over another app. They always open in
     * ExternalWebViewActivity and slide up from the bottom.
     */
    @Override
    public void openPopup(String url) {

        if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            return;
        }

        Intent intent = new Intent(getApplicationContext(), ExternalWebViewActivity.class);
        ExternalWebViewActivity.putLaunchExtras(intent, url, null, true);

        int rc;
        if (url.contains("store_select")) {
            rc = storeSelectRequestCode;
        } else {
            rc = externalRequestCode;
        }
        startActivityForResult(intent, rc);

        overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
    }

    /**
     * The result argument is not used. Each time this login callback fires, the Kakao unlink is
     * started again.
     */
    @Override
    public void onKakaoLogin(e.b.d.j.a_2 result) {
        unlinkMember("kakao");
    }

    /**
     * Takes over the back key only on key-up and only while the main web view shows a main.php
     * page under the base URL. An open side menu is closed first, and the root main page asks
     * before exiting. Returning true consumes the event, so the web view does not also handle it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                mainWebView.getUrl().contains("main.php") && mainWebView.getUrl().contains(PayRequestCodes.baseUrl)) {
            if (sideMenuLayout.getVisibility() == View.VISIBLE) {
                hideSideMenu(null);
            } else {
                if (mainWebView.getUrl().contains("/main.php") || mainWebView.getUrl().contains("/main_red.php")) {
                    showExitConfirm();
                } else {
                    finish();
                }
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Goes through the overridden finish, so the result code and the exit animation follow the
     * usual rules.
     */
    @Override
    public void closeView() {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes are handled here only when p.w().y returns false for them.
        if (!p.w().y(requestCode, resultCode, data)) {
            if (requestCode == loginRequestCode && resultCode == RESULT_OK) {

                //return result of login process by using 'data'
                Bundle extras = data.getExtras();

                //get member id
                memberId = extras.getString(uidExtraKey);
                // The member id from the login result is saved before the member is registered and
                // the main page is rebuilt with it.
                PrefsUtil.setUid(this, memberId);

                try {
                    // An IOException from registration is only printed, and the main page is
                    // reloaded either way.
                    ApiClient.registerMember(MainActivity.this, new ServerUtil.ResultInterface() {
                        public void callbackResult(String result) {
                            Log.d("test", "result : " + result);
                        }
                    }, memberId);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                mainWebView.loadUrl(urlBuilder.getMainURL(PayRequestCodes.siteCode, memberId, PayRequestCodes.appCode));

            } else if (requestCode == PaymentResults.requestCode && resultCode == RESULT_OK) {
                String resultType = data.getStringExtra("resultType");
                Log.i("kis", "resultType : " + resultType);
                Log.i("kis", "resultCode : " + resultCode);

                PaymentResults.handleResult(data, new PaymentResults.PaymentResultListener() {
                    public void onResult(String orderNumber, String resultCode) {

                        // A null code is sent as an empty string, so the page always receives two
                        // quoted arguments.
                        if (resultCode == null)
                            resultCode = "";
                        mainWebView.loadUrl("javascript:order_payment('" + orderNumber + "', '" + resultCode + "')");
                    }
                });

            } else if (requestCode == MainActivity.storeSelectRequestCode && resultCode == RESULT_OK) {

                // The returned URL goes through rewriteUrl, so coordinates are added when they are
                // known and not already present.
                String url = data.getExtras().getString(urlExtraKey);
                mainWebView.loadUrl(rewriteUrl(url));

            } else if (requestCode == MainActivity.externalRequestCode && resultCode == RESULT_OK) {

                // A successful result without data just reloads the current page.
                if (data == null) {
                    mainWebView.reload();
                    return;
                }
                String url = data.getExtras().getString(urlExtraKey);
                mainWebView.loadUrl(rewriteUrl(url));

            } else if (requestCode == MainActivity.externalRequestCode && resultCode == ExternalWebViewActivity.resultCodeHome) {

                String url = data.getExtras().getString(urlExtraKey);
                // When the requested home page is not this screen's root, the activity records the
                // URL and finishes with the same home result. Each MainActivity below in the stack
                // repeats this check until the one whose root matches reloads.
                if (!mainWebView.getRootPath().equalsIgnoreCase(mainWebView.toPagePath(url))) {
                    externalResultPending = true;
                    resultUrl = url;
                    finish();
                } else {
                    mainWebView.reload();
                }
            } else if (requestCode == PayRequestCodes.payRequestCode && resultCode == RESULT_OK) {

                // The order id from the payment screen is handed to the page's pay_result
                // JavaScript function.
                String orderId = data.getExtras().getString("key_pay_result");
                mainWebView.loadUrl("javascript:pay_result('" + orderId + "')");

            } else {
                // Only request codes that no branch above matched reach the superclass.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * GPS is stopped and the push listener removed while the activity is in the background.
     * onResume restores both.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (gpsInfo != null) {
            gpsInfo.stopUsingGPS();
        }

        MessagingService.setPushListener(null);
        p.w().t();
    }

    /**
     * startGps runs again because onPause stopped GPS. A new payment session is created on every
     * resume, and the push listener is set to this activity.
     */
    @Override
    public void onResume() {
        super.onResume();

        startGps();
        checkForUpdate();

        MessagingService.setPushListener(this);
        session = new PaymentSession();
        session.setListener(this);

        p.w().t();
        p.w().r(session);
    }

    /**
     * Picks the result before closing. A pending home result wins, and then an activity not marked
     * by refreshPage returns RESULT_CANCELED. A marked activity returns RESULT_OK, adding the URL
     * only when resultUrl is set.
     */
    @Override
    public void finish() {
        Intent resultIntent;

        if (externalResultPending) {
            resultIntent = new Intent();
            resultIntent.putExtra(MainActivity.urlExtraKey, resultUrl);
            setResult(ExternalWebViewActivity.resultCodeHome, resultIntent);
        } else if (!finishWithResult) {
            setResult(RESULT_CANCELED);
        } else if (resultUrl == null) {
            setResult(RESULT_OK);
        } else {
            resultIntent = new Intent();
            resultIntent.putExtra(MainActivity.urlExtraKey, resultUrl);
            setResult(RESULT_OK, resultIntent);

        }

        super.finish();
        // Must run after super.finish, so this screen slides out to the right while the one
        // beneath holds.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_left_to_right);
    }

    /**
     * The dialog is built on the UI thread because the background thread only posts to it. It
     * cannot be cancelled, and it closes only through its button.
     */
    @Override
    public void showAlert(final String title, final String message) {
        Thread proc = new Thread(new Runnable() {
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle);
                        mBuilder.setTitle(title);
                        mBuilder.setMessage(message);
                        mBuilder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        mBuilder.setCancelable(false);
                        mBuilder.show();
                    }
                });
            }
        });
        proc.start();
    }

    /**
     * The url argument is not used. When the side alert is not already showing, this slides in the
     * side alert panel.
     */
    @Override
    public void showSideMenu(final String url) {
        if (sideAlertLayout.getVisibility() != View.VISIBLE) {
            new Thread(new Runnable() {
                public void run() {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            showSideAlert(null);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * A failed login is only logged and does not retry the unlink.
     */
    @Override
    public void onKakaoLoginFailed(e.b.e.e.a_2 errorResult) {
        Log.d("test", "loginFailKaKao");
    }

    /**
     * Starts PayWebViewActivity under payRequestCode. onActivityResult passes its "key_pay_result"
     * order id to the page.
     */
    @Override
    public void startPayment(String url) {
        Intent intent = new Intent(getApplicationContext(), PayWebViewActivity.class);
        PayWebViewActivity.putUrl(intent, url);
        startActivityForResult(intent, PayRequestCodes.payRequestCode);
        overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
    }

    /**
     * Types containing "kakao" first go through the f.c().f callback, and any other type runs the
     * page's withdraw script at once.
     */
    @Override
    public void unlinkMember(String type) {
        if (type.contains("kakao")) {
            f.c().f(new e.b.d.h.c_2() {
                @Override
                public void e(e.b.c.c_2 errorResult) {
                    e.b.e.f.e.a_2.e(errorResult.toString());
                }

                // Both i() and g() continue with the withdraw script.
                @Override
                public void i() {
                    Log.d("test", "onNotSignedUp");
                    MainActivity.this.runWithdrawScript();
                }

                // j() asks the user to log in again, and that login leads back to onKakaoLogin and
                // into this method.
                @Override
                public void j(e.b.c.c_2 errorResult) {
                    Log.d("test", "onSessionClosed");
                    MainActivity.this.showLogoutDialog();
                }

                @Override
                public void g(Long result) {
                    MainActivity.this.runWithdrawScript();
                }
            });
            // Without this return the withdraw script would run at once, before the callback has
            // answered.
            return;
        }
        runWithdrawScript();
    }
}
