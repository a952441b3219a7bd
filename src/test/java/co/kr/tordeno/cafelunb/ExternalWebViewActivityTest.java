/*
 * Checks the web view screens against the stub server. For ExternalWebViewActivity it covers when
 * the title bar shows, handing page URLs back to the caller with a result code, opening other
 * pages as nested screens and passing their results on, starting payments and feeding their
 * results to the page as JavaScript, and withdrawing a member. It also checks that
 * PayWebViewActivity and CertWebViewActivity turn their pseudo-URLs into results.
 */
package co.kr.tordeno.cafelunb;

import static co.kr.tordeno.cafelunb.TestSupport.await;
import static co.kr.tordeno.cafelunb.TestSupport.bridge;
import static co.kr.tordeno.cafelunb.TestSupport.clickOk;
import static co.kr.tordeno.cafelunb.TestSupport.dialog;
import static co.kr.tordeno.cafelunb.TestSupport.follow;
import static co.kr.tordeno.cafelunb.TestSupport.PAGES;
import static co.kr.tordeno.cafelunb.TestSupport.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import e.b.d.j.c.c_2;
import shared.stamp.app.core.PayRequestCodes;
import shared.stamp.app.core.util.PaymentResults;
import shared.stamp.app.core.util.PrefsUtil;

@RunWith(RobolectricTestRunner.class)
public class ExternalWebViewActivityTest {
    /**
     * Every test starts with the server running and the app info set through TestSupport.appInfo.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.appInfo("1", "1");
    }

    /**
     * Builds and fully starts the screen with the given URL and title; the last launch argument is
     * always false in this file.
     */
    static ExternalWebViewActivity external(String url, String title) {
        Intent intent = new Intent();
        ExternalWebViewActivity.putLaunchExtras(intent, url, title, false);
        return Robolectric.buildActivity(ExternalWebViewActivity.class, intent).setup().get();
    }

    @Test
    public void ppcardPagesShowTheTitleBar() {
        // The ppcard page opened with a title loads that URL, shows the top bar and puts the title
        // in it. menu.php opened without a title hides the bar.
        ExternalWebViewActivity card = external(PAGES + "ppcard.php?pid=cafelunb", "선불카드");
        assertEquals(PAGES + "ppcard.php?pid=cafelunb", lastUrl(card.webView));
        assertEquals(View.VISIBLE, card.findViewById(R.id.topView).getVisibility());
        assertEquals("선불카드", ((TextView) card.findViewById(R.id.titleTextView)).getText().toString());

        assertEquals(View.GONE, external(PAGES + "menu.php", null).findViewById(R.id.topView).getVisibility());
    }

    @Test
    public void orderAndMainPagesAreHandedBackToMain() {
        ExternalWebViewActivity order = external(PAGES + "menu.php", null);
        // Following an order_main link ends the screen with RESULT_OK and puts the URL under
        // MainActivity.urlExtraKey for the caller to load.
        follow(order.webView, PAGES + "order_main.php?id=4");
        assertTrue(order.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(order).getResultCode());
        assertEquals(PAGES + "order_main.php?id=4", shadowOf(order).getResultIntent().getStringExtra(MainActivity.urlExtraKey));

        ExternalWebViewActivity home = external(PAGES + "menu.php", null);
        // main.php opened through openInApp ends the screen with resultCodeHome instead of
        // RESULT_OK.
        home.openInApp(PAGES + "main.php?pid=cafelunb");
        assertEquals(ExternalWebViewActivity.resultCodeHome, shadowOf(home).getResultCode());

        ExternalWebViewActivity popup = external(PAGES + "menu.php", null);
        popup.openPopup(PAGES + "order.php?id=5");
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());

        ExternalWebViewActivity nothing = external(PAGES + "menu.php", null);
        // Leaving without a link gives RESULT_CANCELED, so the caller can tell that no URL came
        // back.
        nothing.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(nothing).getResultCode());
    }

    @Test
    public void otherPagesOpenNestedAndPaymentStartsThePayPage() throws Exception {
        ExternalWebViewActivity external = external(PAGES + "menu.php", null);
        // store_select.php does not end the screen. It starts a nested screen for
        // storeSelectRequestCode, with the URL carried as external_url.
        follow(external.webView, PAGES + "store_select.php");
        Intent nested = MainActivityTest.nextForResult(external, MainActivity.storeSelectRequestCode);
        assertEquals(PAGES + "store_select.php", nested.getStringExtra("external_url"));

        // startPayment opens PayWebViewActivity under payRequestCode.
        external.startPayment(PAGES + "pay_request.php?order=5");
        ShadowActivity.IntentForResult pay = shadowOf(external).getNextStartedActivityForResult();
        assertEquals(PayWebViewActivity.class.getName(), pay.intent.getComponent().getClassName());
        assertEquals(PayRequestCodes.payRequestCode, pay.requestCode);

        // The order id from the pay page reaches the page as pay_result('O-3').
        shadowOf(external).receiveResult(pay.intent, Activity.RESULT_OK, new Intent().putExtra("key_pay_result", "O-3"));
        assertEquals("javascript:pay_result('O-3')", lastUrl(external.webView));

        Intent card = new Intent(Intent.ACTION_VIEW);
        // Started here only to register the request code, so the result below is routed as a card
        // payment.
        external.startActivityForResult(card, PaymentResults.requestCode);
        shadowOf(external).receiveResult(card, Activity.RESULT_OK, new Intent().putExtra("orderNumber", "O-4"));
        // With no resultCode extra, the second argument becomes an empty string.
        assertEquals("javascript:order_payment('O-4', '')", lastUrl(external.webView));
    }

    @Test
    public void nestedPagesHandHomeAndOrderResultsOnDown() throws Exception {
        ExternalWebViewActivity store = external(PAGES + "menu.php", null);
        follow(store.webView, PAGES + "store_select.php");
        Intent nested = MainActivityTest.nextForResult(store, MainActivity.storeSelectRequestCode);
        // A nested screen's home result is passed on: this screen finishes with resultCodeHome and
        // the same URL.
        shadowOf(store).receiveResult(nested, ExternalWebViewActivity.resultCodeHome,
                new Intent().putExtra(MainActivity.urlExtraKey, PAGES + "main.php?store=3"));
        assertTrue(store.isFinishing());
        assertEquals(ExternalWebViewActivity.resultCodeHome, shadowOf(store).getResultCode());
        assertEquals(PAGES + "main.php?store=3", shadowOf(store).getResultIntent().getStringExtra(MainActivity.urlExtraKey));

        ExternalWebViewActivity menu = external(PAGES + "menu.php", null);
        follow(menu.webView, PAGES + "coffee.php");
        // coffee.php opens as a nested screen under externalRequestCode, and its RESULT_OK with an
        // order URL is likewise passed on unchanged.
        nested = MainActivityTest.nextForResult(menu, MainActivity.externalRequestCode);
        shadowOf(menu).receiveResult(nested, Activity.RESULT_OK,
                new Intent().putExtra(MainActivity.urlExtraKey, PAGES + "order_main.php?id=4"));
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        assertEquals(PAGES + "order_main.php?id=4", shadowOf(menu).getResultIntent().getStringExtra(MainActivity.urlExtraKey));
    }

    @Test
    public void withdrawalUnlinksKakaoThenEndsWithTheFirstScreen() throws Exception {
        // Sets up state through the e.b classes; the account is set back to null at the end, so
        // later tests do not see it.
        e.b.d.f.c().account = new e.b.d.j.a_2(9L, "아메", new c_2(null, null, null, false, false, false, false));
        e.b.a.p.w().t();
        e.b.a.p.w().open();
        PrefsUtil.setUid(RuntimeEnvironment.getApplication(), "m9");
        ExternalWebViewActivity external = external(PAGES + "my.php", null);

        // Unlinking runs the page's withdraw() and forgets the stored uid at once.
        bridge(external.webView).memberUnlink("kakao");
        assertEquals("javascript:withdraw()", lastUrl(external.webView));
        assertNull(PrefsUtil.getUid(external));

        // Finishing the unlink shows a dialog. Its OK starts FirstActivity with exactly NEW_TASK
        // and CLEAR_TASK, which drops the old screens.
        bridge(external.webView).memberUnlinkFinish("");
        clickOk(dialog());
        Intent first = shadowOf(external).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), first.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, first.getFlags());
        e.b.d.f.c().account = null;
    }

    @Test
    public void payPageReturnsTheOrderId() {
        Intent intent = new Intent();
        // The pay page loads the URL that putUrl stored.
        PayWebViewActivity.putUrl(intent, PAGES + "pay_request.php?order=5");
        PayWebViewActivity pay = Robolectric.buildActivity(PayWebViewActivity.class, intent).setup().get();
        assertEquals(PAGES + "pay_request.php?order=5", lastUrl(pay.webView));

        // pay_result:O-77 is caught before it loads, and the screen returns O-77 with RESULT_OK.
        follow(pay.webView, "pay_result:O-77");

        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertEquals("O-77", shadowOf(pay).getResultIntent().getStringExtra("key_pay_result"));
    }

    @Test
    public void certPageReturnsTheUid() throws Exception {
        Intent intent = new Intent().putExtra("external_url", PAGES + "user_cert.php");
        CertWebViewActivity cert = Robolectric.buildActivity(CertWebViewActivity.class, intent).setup().get();

        // The cert page answers uid:m88 by returning m88 under MainActivity.uidExtraKey.
        follow(cert.webView, "uid:m88");

        // Finishing does not happen immediately here, so the test waits for it.
        await(cert::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cert).getResultCode());
        assertEquals("m88", shadowOf(cert).getResultIntent().getStringExtra(MainActivity.uidExtraKey));
    }
}
