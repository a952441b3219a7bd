/*
 * Robolectric tests for the main screen. `setUp` starts the stub server, stores app info with
 * first launch "1" and social login "1", and grants fine location. `main()` builds the activity,
 * `locationKnown()` provides a GPS fix, and `nextForResult()` waits for a screen started for a
 * result and pops it. Tests drive the screen the way the page and the system do: through the
 * `PaperlotBridge` JavaScript interface, `onActivityResult`, permission results, key events and
 * button clicks. They then check loaded URLs, reload counts, stored preferences, started intents
 * and what the stub server received. Preferences, the stub server and the static state touched in
 * the unlink test are shared across tests, so each test sets what it depends on.
 */
package co.kr.tordeno.cafelunb;

import static co.kr.tordeno.cafelunb.TestSupport.await;
import static co.kr.tordeno.cafelunb.TestSupport.bridge;
import static co.kr.tordeno.cafelunb.TestSupport.clickOk;
import static co.kr.tordeno.cafelunb.TestSupport.dialog;
import static co.kr.tordeno.cafelunb.TestSupport.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import e.b.d.j.c.c_2;
import shared.stamp.app.core.PayRequestCodes;
import shared.stamp.app.core.util.PaymentResults;
import shared.stamp.app.core.util.PrefsUtil;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The main page for the default uid `paperlot` with no location. Tests that know a location
     * expect `&lon=127.0&lat=37.5` appended to it.
     */
    static final String MAIN = PayRequestCodes.baseUrl + "/webui_v2/main.php?pid=cafelunb&uid=paperlot&app=cafelunb_android";

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.appInfo("1", "1");
        // Location is granted by default. The start-up test takes it away to see the permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static MainActivity main(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * The fix is 127.0 east and 37.5 north. It shows up in page URLs as `lon=127.0&lat=37.5`, and
     * in the page call as `'127.0', '37.5'`.
     */
    static void locationKnown() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(127.0);
        location.setLatitude(37.5);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Getting the intent also removes it from the recorded list, so a later call sees the next
     * start. A request code mismatch fails the test.
     */
    static Intent nextForResult(Activity activity, int requestCode) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        return next.intent;
    }

    @Test
    public void startLoadsThePagesForTheDefaultUidAndAsksForTokenAndLocation() throws Exception {
        // Denying location makes the screen ask for it on start, and it uses request code 200
        // (checked below).
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = main(null);

        assertEquals(MAIN, lastUrl(main.mainWebView));
        assertEquals(PayRequestCodes.baseUrl + "/webui_v2/side_menu.php?pid=cafelunb&uid=paperlot", lastUrl(main.sideMenuWebView));
        assertEquals(PayRequestCodes.baseUrl + "/webui_v2/side_alert.php?pid=cafelunb&uid=paperlot", lastUrl(main.sideAlertWebView));
        assertEquals(View.GONE, main.sideMenuLayout.getVisibility());
        // 200 is the request code this screen uses for location; the permission-result test feeds
        // it back.
        assertEquals(200, shadowOf(main).getLastRequestedPermission().requestCode);

        // The token comes from the Firebase instance; it must be saved to preferences and also
        // sent to the server.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, PrefsUtil.getPushToken(main));
        await(() -> StubServer.received("register_token").stream().anyMatch(f -> token.equals(f.get("token"))));
    }

    @Test
    public void knownLocationIsAddedToTheMainPageOfTheStoredUid() {
        locationKnown();
        // A stored uid replaces the default `paperlot` in the page URL, and the known location is
        // appended after the `app` parameter.
        PrefsUtil.setUid(RuntimeEnvironment.getApplication(), "m42");

        MainActivity main = main(null);

        assertEquals(PayRequestCodes.baseUrl + "/webui_v2/main.php?pid=cafelunb&uid=m42&app=cafelunb_android&lon=127.0&lat=37.5",
                lastUrl(main.mainWebView));
    }

    @Test
    public void notificationExtrasOpenTheirPages() throws Exception {
        // The link value `NOTICE` opens the notice page in a second MainActivity started with
        // `externalRequestCode`.
        Intent notice = new Intent().putExtra("NotificationLink", "NOTICE");
        Intent opened = nextForResult(main(notice), MainActivity.externalRequestCode);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // Only the prefix is compared, so extra query parameters after the uid are allowed.
        assertTrue(opened.getStringExtra("main_url").startsWith(PayRequestCodes.baseUrl + "/webui_v2/notice.php?pid=cafelunb&uid=paperlot"));

        // A notification title beginning with `[주문]` routes to the order list, with no link
        // needed.
        Intent order = new Intent().putExtra("NotificationTitle", "[주문] 접수");
        assertEquals(PayRequestCodes.baseUrl + "/webui_v2/order_list.php?pid=cafelunb&uid=paperlot",
                nextForResult(main(order), MainActivity.externalRequestCode).getStringExtra("main_url"));

        // Any other link value is treated as a web address and handed to an `ACTION_VIEW` intent.
        Intent link = new Intent().putExtra("NotificationLink", "https://event.example/coffee");
        Intent view = shadowOf(main(link)).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://event.example/coffee", view.getDataString());

        // With `checkActivities(true)` Robolectric throws when no installed activity matches an
        // intent. The test still expects the main page to load, so a link nobody can open must not
        // stop the screen.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(MAIN, lastUrl(main(link).mainWebView));
    }

    @Test
    public void notificationExtrasAreIgnoredOffTheMainPage() {
        Intent intent = new Intent().putExtra("NotificationLink", "NOTICE");
        // Any starting URL other than the main page makes the screen ignore notification extras.
        MainActivity.putMainUrl(intent, PayRequestCodes.baseUrl + "/webui_v2/coupon_book.php?pid=cafelunb");
        MainActivity main = main(intent);
        // Idling first gives any posted start the chance to happen before the check that nothing
        // was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void sideMenuBridgeShowsClosesAndFollowsTheSideAlert() throws Exception {
        MainActivity main = main(null);
        // Bridge calls may post their work to the main thread, so each effect is waited for with
        // `await` rather than checked at once.
        WaldWebView.WebBridge bridge = bridge(main.mainWebView);

        bridge.showSideMenu("");
        await(() -> main.sideAlertLayout.getVisibility() == View.VISIBLE);
        bridge.closeSideMenu("");
        await(() -> {
            // `idleFor` advances the looper clock by 100 ms on every round, so delayed hide work
            // can complete.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return main.sideAlertLayout.getVisibility() == View.GONE;
        });

        bridge.showSideMenu("");
        await(() -> main.sideAlertLayout.getVisibility() == View.VISIBLE);
        // The relative path `./notice.php` resolves against the base URL plus `/webui_v2/`, as the
        // expected `main_url` shows.
        bridge.clickSideMenu("./notice.php?pid=cafelunb");
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(main).peekNextStartedActivityForResult() != null;
        });
        assertEquals(PayRequestCodes.baseUrl + "/webui_v2/notice.php?pid=cafelunb",
                nextForResult(main, MainActivity.externalRequestCode).getStringExtra("main_url"));
    }

    @Test
    public void refreshReloadsTheMainPageAndElsewhereEndsWithAResult() throws Exception {
        MainActivity main = main(null);
        // On the main page, a refresh from the page reloads the web view once.
        bridge(main.mainWebView).refreshPage("");
        await(() -> shadowOf(main.mainWebView).getReloadInvocations() == 1);

        Intent intent = new Intent();
        MainActivity.putMainUrl(intent, PayRequestCodes.baseUrl + "/webui_v2/notice.php?pid=cafelunb");
        MainActivity notice = main(intent);
        bridge(notice.mainWebView).refreshPage("");
        // Off the main page, a refresh does not reload; it sets `finishWithResult` instead.
        // Closing the view afterwards finishes the screen with `RESULT_OK`.
        await(() -> notice.finishWithResult);
        bridge(notice.mainWebView).closeView("");
        assertTrue(notice.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(notice).getResultCode());
    }

    @Test
    public void getLonLatHandsTheLocationToThePage() throws Exception {
        locationKnown();
        MainActivity main = main(null);
        bridge(main.mainWebView).getLonLat();
        // The location goes back to the page as a `javascript:` load, with both numbers quoted as
        // strings.
        await(() -> "javascript:setLonLat('127.0', '37.5')".equals(lastUrl(main.mainWebView)));
    }

    @Test
    public void logOutForgetsTheMemberAndStartsOver() throws Exception {
        PrefsUtil.setUid(RuntimeEnvironment.getApplication(), "m42");
        MainActivity main = main(null);
        // Logging out removes the stored uid and restarts at FirstActivity on a cleared task.
        bridge(main.mainWebView).logOut("");
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent first = shadowOf(main).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), first.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, first.getFlags());
        assertNull(PrefsUtil.getUid(main));
    }

    @Test
    public void kakaoUnlinkSignsInAgainWhenTheSessionIsClosedThenWithdraws() throws Exception {
        // This sets an account and closes the session first, so the unlink has to sign in again
        // before withdrawing. The account is cleared at the end because it is static and outlives
        // this test.
        e.b.d.f.c().account = new e.b.d.j.a_2(7L, "라떼", new c_2(null, null, null, false, false, false, false));
        e.b.a.p.w().close();
        MainActivity main = main(null);

        bridge(main.mainWebView).memberUnlink("kakao");
        // A kakao unlink asks for confirmation before anything else happens.
        clickOk(dialog());

        // After OK the page is told to withdraw, and the session is left closed.
        await(() -> "javascript:withdraw()".equals(lastUrl(main.mainWebView)));
        assertFalse(e.b.a.p.w().isOpened());
        e.b.d.f.c().account = null;
    }

    @Test
    public void otherUnlinkWithdrawsAtOnce() {
        MainActivity main = main(null);
        // Any kind other than `kakao` withdraws at once, with no dialog and no waiting.
        bridge(main.mainWebView).memberUnlink("phone");
        assertEquals("javascript:withdraw()", lastUrl(main.mainWebView));
    }

    @Test
    public void unlinkFinishClearsTheStoredUserAndStartsOver() throws Exception {
        PrefsUtil.setUid(RuntimeEnvironment.getApplication(), "m42");
        PrefsUtil.savePushToken(RuntimeEnvironment.getApplication(), "t1");
        MainActivity main = main(null);
        bridge(main.mainWebView).memberUnlinkFinish("");
        // The finish step also confirms with a dialog before it clears anything.
        clickOk(dialog());
        Intent first = shadowOf(main).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), first.getComponent().getClassName());
        assertNull(PrefsUtil.getUid(main));
        assertNull(PrefsUtil.getPushToken(main));
        // Uid and push token are removed, while the social-login flag still reads "1", the value
        // `setUp` stored.
        assertEquals("1", PrefsUtil.getString(main, PrefsUtil.KEY_SOCIAL_LOGIN));
    }

    @Test
    public void paymentStartsTheCardAppAndItsResultGoesToThePage() throws Exception {
        MainActivity main = main(null);
        // The payment URI becomes the data of an intent started with `PaymentResults.requestCode`.
        bridge(main.mainWebView).payment("cardpay://pay?order=A7");
        Intent card = nextForResult(main, PaymentResults.requestCode);
        assertEquals("cardpay://pay?order=A7", card.getDataString());

        Intent answer = new Intent().putExtra("orderNumber", "A7").putExtra("resultCode", "0000");
        // The card app's result reaches `onActivityResult`, which passes the order number and
        // result code to `order_payment`.
        shadowOf(main).receiveResult(card, Activity.RESULT_OK, answer);
        assertEquals("javascript:order_payment('A7', '0000')", lastUrl(main.mainWebView));

        // A missing `resultCode` extra is passed as an empty string, not as null.
        shadowOf(main).receiveResult(card, Activity.RESULT_OK, new Intent().putExtra("orderNumber", "A8"));
        assertEquals("javascript:order_payment('A8', '')", lastUrl(main.mainWebView));
    }

    @Test
    public void resultsOfOpenedPagesAreLoadedOrEndTheScreen() throws Exception {
        MainActivity main = main(null);
        Intent store = new Intent();
        String picked = PayRequestCodes.baseUrl + "/webui_v2/main.php?pid=cafelunb&store=3";
        // A store selection result loads the URL carried under `urlExtraKey`.
        main.onActivityResult(MainActivity.storeSelectRequestCode, Activity.RESULT_OK, store.putExtra(MainActivity.urlExtraKey, picked));
        assertEquals(picked, lastUrl(main.mainWebView));

        // A plain OK from an opened page reloads the main page, and null data is accepted.
        main.onActivityResult(MainActivity.externalRequestCode, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(main.mainWebView).getReloadInvocations());

        Intent home = new Intent().putExtra(MainActivity.urlExtraKey, MAIN);
        // `resultCodeHome` on the main page reloads rather than loading the carried URL, which
        // brings the reload count to 2.
        main.onActivityResult(MainActivity.externalRequestCode, ExternalWebViewActivity.resultCodeHome, home);
        assertEquals(2, shadowOf(main.mainWebView).getReloadInvocations());

        Intent intent = new Intent();
        MainActivity.putMainUrl(intent, PayRequestCodes.baseUrl + "/webui_v2/notice.php?pid=cafelunb");
        MainActivity notice = main(intent);
        // Off the main page, `resultCodeHome` is passed up the chain: the screen finishes with the
        // same code and the same home URL.
        notice.onActivityResult(MainActivity.externalRequestCode, ExternalWebViewActivity.resultCodeHome, home);
        assertTrue(notice.isFinishing());
        assertEquals(ExternalWebViewActivity.resultCodeHome, shadowOf(notice).getResultCode());
        assertEquals(MAIN, shadowOf(notice).getResultIntent().getStringExtra(MainActivity.urlExtraKey));
    }

    @Test
    public void payPageResultGoesToThePage() {
        MainActivity main = main(null);
        // The `key_pay_result` extra goes to `pay_result`.
        main.onActivityResult(PayRequestCodes.payRequestCode, Activity.RESULT_OK, new Intent().putExtra("key_pay_result", "O-19"));
        assertEquals("javascript:pay_result('O-19')", lastUrl(main.mainWebView));
    }

    @Test
    public void loginResultSavesRegistersAndReloadsTheMember() throws Exception {
        PrefsUtil.savePushToken(RuntimeEnvironment.getApplication(), "push-9");
        MainActivity main = main(null);
        // A login result saves the uid, reloads the main page with it, and registers the token
        // with `adid` set to that uid.
        main.onActivityResult(MainActivity.loginRequestCode, Activity.RESULT_OK, new Intent().putExtra(MainActivity.uidExtraKey, "m77"));

        assertEquals("m77", PrefsUtil.getUid(main));
        assertEquals(PayRequestCodes.baseUrl + "/webui_v2/main.php?pid=cafelunb&uid=m77&app=cafelunb_android", lastUrl(main.mainWebView));
        await(() -> StubServer.received("register_token").stream().anyMatch(f -> "m77".equals(f.get("adid"))));
    }

    @Test
    public void newerServerVersionAsksForTheUpdate() throws Exception {
        // The stored version "1.0.10" is newer than the installed one (number by number, 10 beats
        // 3), so the update dialog appears at start. OK then opens this package's store page.
        PrefsUtil.prefs(RuntimeEnvironment.getApplication()).edit().putString(PrefsUtil.versionKey, "1.0.10").commit();
        MainActivity main = main(null);
        clickOk(dialog());
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=co.kr.tordeno.cafelunb", store.getDataString());
    }

    @Test
    public void versionsCompareByNumberPerLevel() {
        MainActivity main = main(null);
        assertEquals(1, main.compareVersions("1.0.10", "1.0.3"));
        assertEquals(0, main.compareVersions("1.0.3", "1.0.3"));
        assertEquals(-1, main.compareVersions("1.0", "1.0.3"));
        assertEquals(1, main.compareVersions("1.0.3.1", "1.0.3"));
        assertEquals(-1, main.compareVersions("0.9.9", "1.0.3"));
        // No update dialog appears, because `setUp` stores no server version.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backAndCloseButtonCloseTheSideMenuThenBackAsksToExit() throws Exception {
        MainActivity main = main(null);
        // While the side menu shows, back is consumed (returns true) and only hides the menu.
        main.sideMenuLayout.setVisibility(View.VISIBLE);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertTrue(main.dispatchKeyEvent(back));
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return main.sideMenuLayout.getVisibility() == View.GONE;
        });

        main.sideMenuLayout.setVisibility(View.VISIBLE);
        // The close button hides the menu the same way.
        main.closeButton.performClick();
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return main.sideMenuLayout.getVisibility() == View.GONE;
        });

        // With the menu hidden, back asks for confirmation, and OK finishes the screen.
        assertTrue(main.dispatchKeyEvent(back));
        clickOk(dialog());
        assertTrue(main.isFinishing());
    }

    @Test
    public void refreshButtonReloadsOnlyWhenOnline() {
        MainActivity main = main(null);
        // The view argument is not used by this check, so null is passed.
        main.clickRefrsh(null);
        assertEquals(1, shadowOf(main.mainWebView).getReloadInvocations());

        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager)
                main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline, and the refresh is then skipped, so the count stays
        // at 1.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.clickRefrsh(null);
        assertEquals(1, shadowOf(main.mainWebView).getReloadInvocations());
    }

    @Test
    public void grantedLocationReloadsTheMainPageWithIt() {
        MainActivity main = main(null);
        // The location becomes known only after start, so only the granted result can add it to
        // the page.
        locationKnown();
        // Request code 200 matches the location request made at start.
        main.onRequestPermissionsResult(200, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertEquals(MAIN + "&lon=127.0&lat=37.5", lastUrl(main.mainWebView));
    }
}
