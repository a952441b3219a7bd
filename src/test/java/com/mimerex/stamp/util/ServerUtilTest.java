/*
 * Exercises ServerUtil's network calls under Robolectric against StubServer on loopback. setUp
 * starts the server at PayRequestCodes.baseUrl and points WaldNDK's title URL there. Each
 * ServerUtil call hands its response string to keep, which stores it in answer[0]. answer() parses
 * that response, and last() fetches the form the server recorded. The assertions read answer[0]
 * right after each call, so they rely on ServerUtil having called back before it returns.
 */
package com.mimerex.stamp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.mimerex.stamp.WaldNDK;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import shared.stamp.app.core.PayRequestCodes;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServerUtilTest {
    /**
     * A one-element array lets the lambda below store a value, since a lambda can only capture
     * effectively final locals; a call that never calls back leaves the previous test's response
     * here.
     */
    final String[] answer = new String[1];
    final ServerUtil.ResultInterface keep = s -> answer[0] = s;

    @Before
    public void setUp() throws Exception {
        // StubServer.start returns at once once a server exists, so calling it before every test
        // starts only one server.
        StubServer.start(PayRequestCodes.baseUrl);
        // The unreachable-server test swaps this URL to redirect ServerUtil and then restores it.
        new WaldNDK().setTitleUrl(PayRequestCodes.baseUrl);
    }

    /**
     * Throws JSONException when the stored response is the bare string error rather than JSON.
     */
    JSONObject answer() throws Exception {
        return new JSONObject(answer[0]);
    }

    /**
     * Only forms that passed the server's field checks are recorded, so this throws
     * IndexOutOfBoundsException if the endpoint has accepted none.
     */
    Map<String, String> last(String endpoint) {
        java.util.List<Map<String, String>> forms = StubServer.received(endpoint);
        return forms.get(forms.size() - 1);
    }

    @Test
    public void appInfoAnswersKnownAppsOnly() throws Exception {
        // The expected values come from the entry for appCode in stub_app_info.json; a code
        // without an entry is answered 404.
        ServerUtil.getAppInfo(keep, PayRequestCodes.appCode, "kokonut");
        assertEquals("200", answer().getString("result"));
        assertEquals("1.0.3", answer().getString("version"));
        assertEquals("1", answer().getString("first_launch"));

        ServerUtil.getAppInfo(keep, "other_app", "kokonut");
        assertEquals("404", answer().getString("result"));
    }

    @Test
    public void stampsAndCouponsArePostedAsTheirFieldsAndCounted() throws Exception {
        // The stamp endpoint counts by id, its first required field, so two stamps on card-1 give
        // count 2; the count spans every form the server has received in this process.
        ServerUtil.doStamp(keep, "secret", "card-1", "pw", "https://cafe.example/s");
        ServerUtil.doStamp(keep, "secret", "card-1", "pw", "https://cafe.example/s");
        assertEquals(2, answer().getInt("count"));
        assertEquals("https://cafe.example/s", last("stamp").get("url"));

        // Each endpoint echoes its first required field, which is phone here, issueId for
        // use_coupon and payId for use_coupon2.
        ServerUtil.doStamp2(keep, "secret", "card-2", "pw", "01012345678", "u");
        assertEquals("01012345678", answer().getString("phone"));
        assertEquals("card-2", last("stamp2").get("id"));

        ServerUtil.useCoupon(keep, "01012345678", "tk", "issue-5", "5000", "4500");
        assertEquals("issue-5", answer().getString("issueId"));
        assertEquals("4500", last("use_coupon").get("payPrice"));

        ServerUtil.useCoupon2(keep, "0212345678", "org-1", "ord-1", "pay-1", "4500", "tms");
        assertEquals("pay-1", answer().getString("payId"));
        assertEquals("tms", last("use_coupon2").get("tms"));
    }

    @Test
    public void ordersLocationAndTokensArePostedAsTheirFields() throws Exception {
        ServerUtil.registerOrderHistory(keep, "borg", "0212345678", "01012345678", "tk", "ord-8");
        assertEquals("ord-8", answer().getString("orderId"));
        assertEquals("tk", last("order_history").get("memToken"));

        ServerUtil.registerOrderAddrHistory(keep, "borg", "0212345678", "01012345678", "tk", "ord-9",
                "06000", "1168010100", "37.5", "127.0");
        assertEquals("ord-9", answer().getString("orderId"));
        assertEquals("1168010100", last("order_history_addr").get("streetCode"));
        assertEquals("127.0", last("order_history_addr").get("lng"));

        ServerUtil.getLocationPermission(keep, "01099998888", "tk");
        assertEquals("01099998888", answer().getString("phone"));

        ServerUtil.registerToken(keep, "push-1", "m1");
        assertEquals("200", answer().getString("result"));
        assertEquals("m1", last("register_token").get("adid"));
    }

    @Test
    public void missingFieldsAreRefusedAndAnUnreachableServerGivesError() throws Exception {
        // A null token reaches the server missing, empty or as the text null, and the server
        // refuses all three with 400.
        ServerUtil.registerToken(keep, null, "m1");
        assertEquals("400", answer().getString("result"));

        // Fields are checked in order, and lat is the first empty one, so the message names lat.
        ServerUtil.registerOrderAddrHistory(keep, "borg", "0212345678", "01012345678", "tk", "ord-9",
                "06000", "1168010100", "", "127.0");
        assertEquals("missing lat", answer().getString("message"));

        // The request cannot reach StubServer here; the URL is restored before the assertion so
        // that a failure does not leave later tests pointed away.
        new WaldNDK().setTitleUrl("http://localhost:9");
        ServerUtil.doStamp(keep, "secret", "card-1", "pw", "u");
        new WaldNDK().setTitleUrl(PayRequestCodes.baseUrl);
        assertEquals("error", answer[0]);
    }

    @Test
    public void licenceIsAlwaysRefused() throws Exception {
        // The licence endpoint refuses whatever is sent.
        ServerUtil.getLicenseKey(keep);
        assertEquals("403", answer().getString("result"));
    }

    @Test
    public void isOnlineFollowsTheActiveNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's default ConnectivityManager reports a connected active network.
        assertTrue(ServerUtil.isOnline(context));
        // With no active network info, isOnline turns false, so it follows the active network.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(ServerUtil.isOnline(context));
    }
}
