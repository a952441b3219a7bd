/*
 * Holds the helpers the screen tests share, and `await` is how those tests synchronise with
 * background work. It alternates idling the main looper with short real sleeps until a condition
 * holds, so results posted from other threads, like stub server requests and delayed UI changes,
 * can land. The other helpers read state Robolectric records on shadows, such as the last loaded
 * URL, the registered JavaScript interface and the latest alert dialog. Some also drive the web
 * view's client directly.
 */
package co.kr.tordeno.cafelunb;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;

import com.mimerex.stamp.WaldNDK;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import shared.stamp.app.core.PayRequestCodes;
import shared.stamp.app.core.util.PrefsUtil;
import stubs.server.StubServer;

/**
 * What the tests share: the stub server, stored values, the main looper and the site bridge.
 */
final class TestSupport {
    /**
     * The common prefix of every web UI page the tests load or follow.
     */
    static final String PAGES = PayRequestCodes.baseUrl + "/webui_v2/";

    private TestSupport() {
    }

    static void startServer() throws Exception {
        // The stub server answers at the app's base URL, and tests read its `received(...)` lists
        // to see which requests were made.
        StubServer.start(PayRequestCodes.baseUrl);
    }

    /** Gives WaldNDK the base URL, as the splash screen does at every launch. */
    static void titleUrl() {
        new WaldNDK().setTitleUrl(PayRequestCodes.baseUrl);
    }

    /** Stores the app info the splash screen would have saved. */
    static void appInfo(String firstLaunch, String socialLogin) {
        PrefsUtil.prefs(RuntimeEnvironment.getApplication()).edit()
                .putString(PrefsUtil.KEY_FIRST_LAUNCH, firstLaunch)
                .putString(PrefsUtil.KEY_SOCIAL_LOGIN, socialLogin).commit();
    }

    /** Runs the main looper, letting background threads post to it, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds with a 20 ms sleep give background threads roughly five seconds of real time,
        // on top of the idling, before the test fails.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /** Follows a link in the page, as the web view's client is asked to. */
    static boolean follow(WebView webView, String url) {
        // A return of true means the client handled the link itself instead of letting the web
        // view load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    static String lastUrl(WebView webView) {
        // This also returns `javascript:` URLs, which is how tests see calls made into the page.
        return shadowOf(webView).getLastLoadedUrl();
    }

    static WaldWebView.WebBridge bridge(WebView webView) {
        // The name must match the one the web view registers its bridge under, or the result is
        // null.
        return (WaldWebView.WebBridge) shadowOf(webView).getJavascriptInterface("PaperlotBridge");
    }

    /** Waits for an alert dialog and returns it. */
    static AlertDialog dialog() throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void clickOk(AlertDialog dialog) {
        // Idling lets work posted by the click handler run before the test checks its effects.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
