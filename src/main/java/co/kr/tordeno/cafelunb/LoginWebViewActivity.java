/*
 * Runs the login pages handed over through the login_web_url extra, or the WaldNDK login page when
 * none is given, and watches their navigations. A "uid:" URL ends the flow: the id is stored, sent
 * to ApiClient.registerMember, and MainActivity is started in a cleared task. A user_init URL
 * closes this screen, and other links load here only from the two known hosts. Popup, close and
 * back-key handling match FirstActivity.
 */
package co.kr.tordeno.cafelunb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mimerex.stamp.WaldNDK;
import com.mimerex.stamp.util.ServerUtil;

import shared.stamp.app.core.PayRequestCodes;
import shared.stamp.app.core.api.ApiClient;
import shared.stamp.app.core.util.PrefsUtil;

import java.io.IOException;

public class LoginWebViewActivity extends Activity {

    public WebView webView;
    public Handler handler;
    public WaldNDK waldNdk = new WaldNDK();

    /**
     * Writes the URL under the "login_web_url" key that both this activity and FirstActivity read
     * in onCreate.
     */
    public static void putLoginWebUrl(Intent intent, String loginWebUrl) {
        intent.putExtra("login_web_url", loginWebUrl);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final String login_web_url = getIntent().getStringExtra("login_web_url");
        handler = new Handler(getMainLooper());
        webView = findViewById(R.id.loginWebView);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return handleUrl(url);
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }
        });

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccessFromFileURLs(false);

        webView.setWebChromeClient(new WebChromeClient() {

            // As in FirstActivity, the popup's first finished URL is moved into the main webView
            // and the popup view is destroyed.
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
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // This window.close console text finishes the screen with RESULT_CANCELED, just as
                // onCloseWindow does.
                if (consoleMessage.message().equalsIgnoreCase("Scripts may close only the windows that were opened by it.")) {
                    setResult(RESULT_CANCELED);
                    finish();
                }

                return super.onConsoleMessage(consoleMessage);
            }
        });

        // A null extra means this screen was opened without a target, so the WaldNDK login page
        // for the configured server type is shown.
        if (login_web_url == null) {
            webView.loadUrl(waldNdk.getUserLoginUrl(PayRequestCodes.SERVER_TYPE));
        } else {
            webView.loadUrl(login_web_url);
        }
    }

    /**
     * Always returns true, so the only pages that load are those passed to webView.loadUrl here or
     * in onCreate.
     */
    public final boolean handleUrl(final String url) {
        if (url.startsWith("uid:")) {

            // Everything after "uid:" is taken as the id, so "uid:12345" stores 12345.
            final String uid = url.split("uid:")[1];
            PrefsUtil.setUid(LoginWebViewActivity.this, uid);

            // An IOException is only printed, and the registerMember callback only logs its
            // result. The MainActivity start below is posted either way.
            try {
                ApiClient.registerMember(this, new ServerUtil.ResultInterface() {
                    @Override
                    public void callbackResult(String result) {
                        Log.d("test", "result : " + result);
                    }
                }, uid);
            } catch (IOException e) {
                e.printStackTrace();
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(LoginWebViewActivity.this, MainActivity.class);
                    // NEW_TASK with CLEAR_TASK clears the existing task, so Back from MainActivity
                    // does not return to the login screens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            });

        } else if (url.contains("webui_v2/user_init")) {
            // Reaching user_init again closes this screen, which goes back to the activity that
            // started it, such as FirstActivity.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });

        } else {
            // URLs from other hosts are dropped without loading, since true is still returned.
            if (url.startsWith(PayRequestCodes.baseUrl) || url.startsWith(PayRequestCodes.ALT_HOST_URL)) {
                webView.loadUrl(url);
            }
        }

        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Same history walk as FirstActivity.dispatchKeyEvent: a different prefix, or an entry
        // starting with "uid:", ends the run of skipped entries.
        if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            WebBackForwardList webBackForwardList = webView.copyBackForwardList();
            int goBackCount = 1;
            String url = webView.getUrl();
            url = url.split("php")[0];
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
}
