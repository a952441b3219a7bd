/*
 * Robolectric tests for how the app's web views route links, errors, popups and page dialogs.
 * `setUp` makes the location known before the main screen is built, so in-place loads get
 * `&lon=127.0&lat=37.5` appended. `follow` hands a URL to the web view client as a page link
 * would. `popup` plays the chrome client's window creation the way the web engine does for a new
 * window. Each test then checks what was loaded in place, which activity was started (with what
 * request code), or whether the offline view shows.
 */
package co.kr.tordeno.cafelunb;

import static co.kr.tordeno.cafelunb.TestSupport.PAGES;
import static co.kr.tordeno.cafelunb.TestSupport.dialog;
import static co.kr.tordeno.cafelunb.TestSupport.follow;
import static co.kr.tordeno.cafelunb.TestSupport.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

import shared.stamp.app.core.PayRequestCodes;

@RunWith(RobolectricTestRunner.class)
public class WaldWebViewTest {
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.appInfo("1", "1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivityTest.locationKnown();
        main = MainActivityTest.main(null);
    }

    /**
     * Getting the intent removes it from the recorded list, so consecutive calls return
     * consecutive starts.
     */
    Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void dialAndMailLinksOpenTheirApps() {
        follow(main.mainWebView, "tel:0212345678");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());

        // A `callto:` link is rewritten to `tel:` and dialled the same way.
        follow(main.mainWebView, "callto:0311112222");
        assertEquals("tel:0311112222", started().getDataString());

        follow(main.mainWebView, "mailto:cafe@lunb.example");
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:cafe@lunb.example", mail.getDataString());

        // With activity checking on, no dialler resolves, yet the link is still reported as
        // handled and nothing is thrown.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(follow(main.mainWebView, "tel:0212345678"));
    }

    /**
     * Only the URL and the main-frame flag matter to the error handling; the rest are fixed
     * values.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void onlyAFailedPageShowsTheErrorView() {
        WebViewClient client = shadowOf(main.mainWebView).getWebViewClient();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // An error on a sub-resource such as an image leaves the offline view hidden.
        client.onReceivedError(main.mainWebView, request(PAGES + "img/logo.png", false), error);
        assertEquals(View.GONE, main.notOnlineLayout.getVisibility());

        client.onReceivedError(main.mainWebView, request(MainActivityTest.MAIN, true), error);
        assertEquals(View.VISIBLE, main.notOnlineLayout.getVisibility());
    }

    @Test
    public void mainLinksRouteByKind() throws Exception {
        // The logout page is handled by loading it in place, with no location added.
        assertTrue(follow(main.mainWebView, PAGES + "user_logout.php"));
        assertEquals(PAGES + "user_logout.php", lastUrl(main.mainWebView));

        // `main_red.php` loads in place, with the known location appended after the existing
        // query.
        follow(main.mainWebView, PAGES + "main_red.php?pid=cafelunb");
        assertEquals(PAGES + "main_red.php?pid=cafelunb&lon=127.0&lat=37.5", lastUrl(main.mainWebView));

        // The cart opens in ExternalWebViewActivity, flagged as modal.
        follow(main.mainWebView, PAGES + "order_cart.php?pid=cafelunb");
        ShadowActivity.IntentForResult popup = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ExternalWebViewActivity.class.getName(), popup.intent.getComponent().getClassName());
        assertTrue(popup.intent.getBooleanExtra("is_modal", false));

        // A foreign host goes to an outside viewer as an `ACTION_VIEW` start.
        follow(main.mainWebView, "https://map.example/cafe");
        assertEquals("https://map.example/cafe", started().getDataString());

        // In the main web view the alternate host also opens outside, unlike on the login screen,
        // where it loads in place.
        follow(main.mainWebView, PayRequestCodes.ALT_HOST_URL + "/webui_v2/event.php");
        assertEquals(PayRequestCodes.ALT_HOST_URL + "/webui_v2/event.php", started().getDataString());

        // Any other own page opens in a new MainActivity for a result, with the link as its
        // `main_url`.
        follow(main.mainWebView, PAGES + "stamp.php?pid=cafelunb");
        Intent inApp = MainActivityTest.nextForResult(main, MainActivity.externalRequestCode);
        assertEquals(PAGES + "stamp.php?pid=cafelunb", inApp.getStringExtra("main_url"));
    }

    @Test
    public void subPagesLoadTheirRootAndOrderResultInPlace() {
        ExternalWebViewActivity external = ExternalWebViewActivityTest.external(PAGES + "menu.php?pid=cafelunb", null);

        // Inside the opened screen, links to its root page (`menu.php`) load in place, with the
        // location appended.
        follow(external.webView, PAGES + "menu.php?cat=2");
        assertEquals(PAGES + "menu.php?cat=2&lon=127.0&lat=37.5", lastUrl(external.webView));

        // `order_result.php` also loads in place in the sub-page screen.
        follow(external.webView, PAGES + "order_result.php?id=9");
        assertEquals(PAGES + "order_result.php?id=9&lon=127.0&lat=37.5", lastUrl(external.webView));

        follow(main.mainWebView, PAGES + "order_result.php?id=9");
        // The main web view does not load `order_result` in place.
        assertFalse(lastUrl(main.mainWebView).contains("order_result"));
    }

    /**
     * The transport is wrapped in a message the way the engine does for a new window. True means
     * the client set a web view on the transport, and that view's client then routes the popup's
     * URL.
     */
    WebView popup(WaldWebView webView) {
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
        return transport.getWebView();
    }

    @Test
    public void popupsStartPaymentOrOpenAsPopups() {
        WebView pay = popup(main.mainWebView);
        // A payment request in a popup starts PayWebViewActivity with `payRequestCode`.
        follow(pay, PAGES + "pay_request.php?order=5");
        ShadowActivity.IntentForResult payment = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PayWebViewActivity.class.getName(), payment.intent.getComponent().getClassName());
        assertEquals(PayRequestCodes.payRequestCode, payment.requestCode);

        // Store selection from a popup opens modally with `storeSelectRequestCode`, which
        // `onActivityResult` later turns into a page load.
        follow(popup(main.mainWebView), PAGES + "store_select.php");
        ShadowActivity.IntentForResult store = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.storeSelectRequestCode, store.requestCode);
        assertTrue(store.intent.getBooleanExtra("is_modal", false));
    }

    @Test
    public void offlinePopupShowsTheErrorView() {
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline. The popup is refused (false) and the offline view
        // is shown instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, main.mainWebView.new WebViewTransport());
        assertFalse(shadowOf(main.mainWebView).getWebChromeClient().onCreateWindow(main.mainWebView, false, true, message));
        assertEquals(View.VISIBLE, main.notOnlineLayout.getVisibility());
    }

    @Test
    public void pageDialogsAnswerThePage() throws Exception {
        WebChromeClient chrome = shadowOf(main.mainWebView).getWebChromeClient();
        // A one-element array lets the lambda record the call, since a captured local must stay
        // effectively final.
        boolean[] done = new boolean[1];
        JsResult.ResultReceiver receiver = result -> done[0] = true;

        JsResult alert = new JsResult(receiver);
        chrome.onJsAlert(main.mainWebView, PAGES, "적립되었습니다", alert);
        TestSupport.clickOk(dialog());
        // OK on an alert confirms the JsResult, which notifies the receiver.
        assertTrue(done[0] && alert.getResult());

        JsResult confirm = new JsResult(receiver);
        chrome.onJsConfirm(main.mainWebView, PAGES, "삭제할까요?", confirm);
        // The negative button on a confirm cancels the result rather than confirming it.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(confirm).wasCancelled());

        JsPromptResult prompt = new JsPromptResult(receiver);
        chrome.onJsPrompt(main.mainWebView, PAGES, "수량", "1", prompt);
        AlertDialog dialog = dialog();
        // The prompt dialog's view is an EditText filled with the default value. The text there
        // when OK is clicked becomes the prompt's result.
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals("1", input.getText().toString());
        input.setText("3");
        TestSupport.clickOk(dialog);
        assertEquals("3", prompt.getStringResult());
    }
}
