/*
 * Robolectric tests for the login web view screen. `login()` first gives WaldNDK the base URL and
 * then builds the activity, so the first page is already loaded when a test starts. The tests call
 * `handleUrl` directly with the values the page would navigate to: a `uid:` value, links to own
 * and foreign hosts, and the `user_init` page. They then check what was stored in `PrefsUtil`,
 * what the stub server received, which screen was started, and whether the activity is finishing.
 * The back-key test fills the web view history by hand and checks where one back press lands.
 */
package co.kr.tordeno.cafelunb;

import static co.kr.tordeno.cafelunb.TestSupport.await;
import static co.kr.tordeno.cafelunb.TestSupport.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shared.stamp.app.core.PayRequestCodes;
import shared.stamp.app.core.util.PrefsUtil;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginWebViewActivityTest {

    /**
     * The URL must be set on WaldNDK before the activity is built, because `setup()` runs the
     * whole create/start/resume sequence and the first page load happens inside it.
     */
    static LoginWebViewActivity login() {
        TestSupport.titleUrl();
        return Robolectric.buildActivity(LoginWebViewActivity.class).setup().get();
    }

    @Test
    public void uidSavesAndRegistersTheMemberAndOpensMainOnAClearedTask() throws Exception {
        TestSupport.startServer();
        PrefsUtil.savePushToken(RuntimeEnvironment.getApplication(), "login-token");
        LoginWebViewActivity login = login();
        // With no URL extra in the starting intent, the screen opens the login page with
        // `type=real`.
        assertEquals(PayRequestCodes.baseUrl + "/webui_v2/user_login.php?type=real", lastUrl(login.webView));

        // The member id is whatever follows the `uid:` prefix, here `m501`.
        login.handleUrl("uid:m501");

        assertEquals("m501", PrefsUtil.getUid(login));
        // The main screen may be started from posted work, so `await` keeps running the looper
        // until the start is recorded.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The flags must be exactly new-task plus clear-task, so the login screen and everything
        // under it is dropped from the back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        // Registration reaches the stub server from a background request. The `adid` field carries
        // the new uid, and the token is the one saved before the screen opened.
        await(() -> StubServer.received("register_token").stream()
                .anyMatch(f -> "m501".equals(f.get("adid")) && "login-token".equals(f.get("token"))));
    }

    @Test
    public void userInitClosesItAndOnlyOwnHostLinksLoad() {
        LoginWebViewActivity login = login();
        // Links to `ALT_HOST_URL` count as the app's own host and load in place.
        String own = PayRequestCodes.ALT_HOST_URL + "/webui_v2/user_agree.php";
        login.handleUrl(own);
        assertEquals(own, lastUrl(login.webView));
        // A link to a foreign host is not loaded, so the last loaded URL is still the own-host
        // page.
        login.handleUrl("http://elsewhere.example/webui_v2/user_agree.php");
        assertEquals(own, lastUrl(login.webView));

        login.handleUrl(PayRequestCodes.baseUrl + "/webui_v2/user_init.php");
        // Finishing may be posted to the main thread, so the looper is idled before `isFinishing`
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
    }

    @Test
    public void backSkipsHistoryOfTheSamePage() {
        Intent intent = new Intent();
        // `putLoginWebUrl` replaces the default login page as the first page.
        LoginWebViewActivity.putLoginWebUrl(intent, PayRequestCodes.baseUrl + "/webui_v2/user_agree.php?s=1");
        LoginWebViewActivity login = Robolectric.buildActivity(LoginWebViewActivity.class, intent).setup().get();
        // History ends with two entries of the same page (`user_cert.php`) that differ only in the
        // query.
        for (String page : new String[]{"user_agree.php?s=1", "user_cert.php?s=1", "user_cert.php?s=2"}) {
            shadowOf(login.webView).pushEntryToHistory(PayRequestCodes.baseUrl + "/webui_v2/" + page);
        }

        // One back press must pass both `user_cert.php` entries, `s=2` and `s=1`, and land on
        // `user_agree.php?s=1`. In other words, entries count as the same page regardless of their
        // query strings.
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertEquals(PayRequestCodes.baseUrl + "/webui_v2/user_agree.php?s=1", login.webView.getUrl());
    }
}
