/*
 * Hosts the entry web page for login and routes its navigations. Pages under webui_v2/user_init
 * stay in this WebView when they come from one of two known hosts. Every other link is handed to
 * LoginWebViewActivity through the login_web_url extra. When the stored social-login preference is
 * "1", a PaymentSession is registered as the listener and the social area is shown; the
 * onKakaoLogin callback then leads through requestScopes and requestUserInfo to an agreement URL
 * opened in LoginWebViewActivity. The page can also ask for the social area through the
 * PaperlotBridge script interface, and the back key skips runs of history entries that share a
 * page prefix.
 */
package co.kr.tordeno.cafelunb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.mimerex.stamp.WaldNDK;

import shared.stamp.app.core.PayRequestCodes;
import shared.stamp.app.core.session.PaymentSession;
import shared.stamp.app.core.util.PrefsUtil;
import shared.stamp.app.core.util.UrlEncoder;

import e.b.a.p;
import e.b.d.f;
import e.b.d.j.c.c_2;

import java.util.ArrayList;
import java.util.List;

public class FirstActivity extends Activity implements PaymentSession.SessionListener {

    /**
     * The one WebView that every page, and every redirected popup, ends up in; handleUrl and
     * dispatchKeyEvent both act on it.
     */
    public WebView webView;
    /**
     * Created only in onCreate when the social-login preference is "1"; otherwise it stays null.
     */
    public PaymentSession loginHelper;
    /**
     * Bound to the main looper so that work started from WebView and script-bridge callbacks runs
     * on the UI thread.
     */
    public Handler handler;
    public LinearLayout socialArea;
    public WaldNDK waldNdk = new WaldNDK();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);

        // Set by LoginWebViewActivity.putLoginWebUrl; null means no target was passed, and the
        // initial user page from WaldNDK is loaded instead.
        final String login_web_url = getIntent().getStringExtra("login_web_url");
        handler = new Handler(getMainLooper());
        socialArea = findViewById(R.id.socialArea);
        webView = findViewById(R.id.loginWebView);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            // Both overloads route through handleUrl, so older and newer WebView versions make the
            // same routing decision.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return handleUrl(url);
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }
        });

        webView.addJavascriptInterface(new SocialBridge(), "PaperlotBridge");

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccessFromFileURLs(false);

        webView.setWebChromeClient(new WebChromeClient() {

            // Popups are opened into a throwaway WebView that is never added to the layout. Once
            // its first page finishes, that URL is loaded into the main webView and the throwaway
            // view is destroyed, so a window.open target ends up shown in the main view.
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(view.getContext());

                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        webView.loadUrl(url);
                        view.destroy();
                    }
                });

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                // Sending the message hands newWebView back to the WebView that asked for a
                // window; returning true reports that a window was created.
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                // A script closing the window ends this screen as cancelled.
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // This is the text the WebView logs when a script calls window.close on a window
                // it did not open. It is handled like onCloseWindow, ending the activity with
                // RESULT_CANCELED.
                if (consoleMessage.message().equalsIgnoreCase("Scripts may close only the windows that were opened by it.")) {
                    setResult(RESULT_CANCELED);
                    finish();
                }

                return super.onConsoleMessage(consoleMessage);
            }
        });

        // With no explicit URL, the optional social login is set up first and then the default
        // user-init page is loaded.
        if (login_web_url == null) {
            if (PrefsUtil.getString(FirstActivity.this, PrefsUtil.KEY_SOCIAL_LOGIN).equalsIgnoreCase("1")) {
                Log.d("test", "소셜 로그인");
                loginHelper = new PaymentSession();
                loginHelper.setListener(FirstActivity.this);
                p.w().t();
                p.w().r(loginHelper);
                socialArea.setVisibility(View.VISIBLE);
            }

            Log.d("test", "url : " + waldNdk.getUserInitUrl(PayRequestCodes.SERVER_TYPE));
            webView.loadUrl(waldNdk.getUserInitUrl(PayRequestCodes.SERVER_TYPE));
        } else {
            webView.loadUrl(login_web_url);
        }
    }

    /**
     * Decides every navigation. A user_init URL is reloaded here only when it begins with
     * PayRequestCodes.baseUrl or ALT_HOST_URL and is otherwise dropped; any other URL opens a new
     * LoginWebViewActivity. The result is always true, so the WebView itself never follows the
     * link.
     */
    public final boolean handleUrl(final String url) {
        if (url.contains("webui_v2/user_init")) {
            if (url.startsWith(PayRequestCodes.baseUrl) || url.startsWith(PayRequestCodes.ALT_HOST_URL)) {
                webView.loadUrl(url);
                return true;
            }
        } else {
            // The activity start is posted through handler rather than run inline, so it happens
            // after the WebView callback has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), LoginWebViewActivity.class);
                    LoginWebViewActivity.putLoginWebUrl(intent, url);
                    startActivity(intent);
                }
            });
        }

        return true;
    }

    //카카오 로그인 API
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //카카오 세션 연동 코드들
        if (p.w().y(requestCode, resultCode, data)) {
            // When the check above returns true, the method returns early and the superclass never
            // sees the result.
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //카카오 로그인 콜백 설정
    @Override
    public void onKakaoLogin(e.b.d.j.a_2 authResult) {
        // authResult.m() is passed on unchanged as the userAccount of requestScopes.
        requestScopes(authResult.m());
    }

    @Override
    public void onKakaoLoginFailed(e.b.e.e.a_2 errorResult) {

    }

    //카카오 권한 요청
    public final void requestScopes(final c_2 userAccount) {
        // Each true flag on userAccount adds one scope name. For example, d() and f() true gives
        // [account_email, birthday]. An empty list is still passed on.
        List<String> scopes = new ArrayList<String>();
        if (userAccount.d()) {
            scopes.add("account_email");
        }

        if (userAccount.g()) {
            scopes.add("gender");
        }

        if (userAccount.e()) {
            scopes.add("age_range");
        }

        if (userAccount.f()) {
            scopes.add("birthday");
        }

        // The a callback logs the token and moves on to requestUserInfo; the b callback is empty,
        // so nothing follows it.
        p.w().U(this, scopes, new e.b.a.a_2() {
            @Override
            public void a(e.b.a.s.b.a_2 token) {
                Log.e("test", "token : " + token);
                requestUserInfo();
            }

            @Override
            public void b(e.b.c.c_2 exception) {

            }
        });
    }

    //카카오 유저 정보 요청
    public void requestUserInfo() {
        f.c().d(new e.b.d.h.b_2() {
            @Override
            public void e(e.b.c.c_2 exception) {
                Log.e("test", "failed to get user info. msg=" + exception);
            }

            @Override
            public void j(e.b.c.c_2 exception) {
                Log.e("test", "onSessionClosed : " + exception.toString());
            }

            // Builds the agreement URL from authResult and its m() values and opens it in
            // LoginWebViewActivity. Nickname and birthday go through UrlEncoder; social_id,
            // age_range and gender are appended as they are.
            @Override
            public void g(e.b.d.j.a_2 authResult) {

                Log.e("test", "kakao : " + authResult.toString());

                c_2 userAccount = authResult.m();

                Log.e("test", "::: " + authResult.l() + " : " + userAccount.a() + " : " + userAccount.c());

                // Starts at 3 so that OTHER keeps 3. FEMALE gives 2, MALE gives 1, and any other
                // constant or a null value gives 0.
                int gender = 3;

                if (userAccount.c() != null) {
                    switch (userAccount.c()) {
                        case FEMALE:
                            gender = 2;
                            break;
                        case MALE:
                            gender = 1;
                            break;
                        case OTHER:
                            break;
                        default:
                            gender = 0;
                            break;
                    }
                } else {
                    gender = 0;
                }

                String age_range = "0";
                if (userAccount.a() != null) {
                    // Only the first character is sent, so a value of "20~29" from a().b() would
                    // be sent as 2.
                    age_range = userAccount.a().b().charAt(0) + "";
                }

                String url = waldNdk.getUserAgreeUrl(PayRequestCodes.SERVER_TYPE)
                        + "&social_type=kakao"
                        + "&social_id=" + authResult.l();

                url += "&nickname=" + UrlEncoder.encode(authResult.n());

                url += "&age_range=" + age_range
                        + "&birthday=" + UrlEncoder.encode(userAccount.b())
                        + "&gender=" + gender;

                Intent intent = new Intent(getApplicationContext(), LoginWebViewActivity.class);
                LoginWebViewActivity.putLoginWebUrl(intent, url);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // On release of Back with history available, the current URL is cut at its first "php".
        // Earlier entries are then counted back while they share that prefix and do not start with
        // "uid:"; null entries are counted too.
        if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            WebBackForwardList webBackForwardList = webView.copyBackForwardList();
            int goBackCount = 1;
            String url = webView.getUrl();
            url = url.split("php")[0];
            // Example: history index.php, page.php?x=1, page.php?x=2 at index 2 gives the prefixes
            // ".../index." and ".../page.". Entry 1 matches and entry 0 breaks the loop, so
            // goBackCount is 2 and the view jumps straight to index.php.
            for (int i = 1; i < webBackForwardList.getSize(); i++) {
                WebHistoryItem webHistoryItem = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - i);
                if (webHistoryItem != null) {
                    String tempUrl = webHistoryItem.getUrl();
                    tempUrl = tempUrl.split("php")[0];
                    if (url.equalsIgnoreCase(tempUrl) && !tempUrl.startsWith("uid:")) {
                        url = tempUrl;
                        goBackCount++;
                    } else {
                        break;
                    }
                } else {
                    goBackCount++;
                }
            }
            // When every entry would be skipped, there is no different page to go back to, so the
            // key falls through to the activity's default handling.
            if (goBackCount >= webBackForwardList.getSize()) {
                return super.dispatchKeyEvent(event);
            }
            if (goBackCount == 1) {
                webView.goBack();
            } else {
                webView.goBackOrForward(goBackCount * -1);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Starts the phone path: the same agreement URL as the kakao flow, but with social_type=phone
     * and no profile fields.
     */
    public void clickLogin(View view) {
        String url = waldNdk.getUserAgreeUrl(PayRequestCodes.SERVER_TYPE)
                + "&social_type=phone";

        Intent intent = new Intent(getApplicationContext(), LoginWebViewActivity.class);
        LoginWebViewActivity.putLoginWebUrl(intent, url);
        startActivity(intent);
    }

    /**
     * 스크립트 브릿지 :
     * 소셜로그인 띄우기
     */
    public class SocialBridge {

        /**
         * Called from page script as PaperlotBridge.loginSocial(). It checks the same preference
         * as onCreate and posts the visibility change to the main looper, since bridge methods are
         * invoked off the UI thread.
         */
        @JavascriptInterface
        public void loginSocial() {
            Log.d("test", "loginSocial");

            if (PrefsUtil.getString(FirstActivity.this.getApplicationContext(), PrefsUtil.KEY_SOCIAL_LOGIN).equalsIgnoreCase("1")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        socialArea.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }
}
