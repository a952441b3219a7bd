/*
 * Checks FirstActivity: which page its web view loads, when the social login area shows, how it
 * handles links and the back key, and the login page URL it builds from a sign-in. first prepares
 * TestSupport's title URL and the app info, with the social login value as given. loginPageStarted
 * waits for the LoginWebViewActivity that the screen opens and returns that activity's URL.
 */
package co.kr.tordeno.cafelunb;

import static co.kr.tordeno.cafelunb.TestSupport.await;
import static co.kr.tordeno.cafelunb.TestSupport.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.kakao.usermgmt.LoginButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import e.b.d.j.c.c_2;
import shared.stamp.app.core.PayRequestCodes;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {
    /**
     * The agree page that every login URL below starts from; social_type and the other fields are
     * appended to it.
     */
    static final String AGREE = PayRequestCodes.baseUrl + "/webui_v2/user_agree.php?type=real";

    /**
     * Clears the account and calls close, undoing what the kakao tests set up, so one test's
     * sign-in does not reach the next.
     */
    @After
    public void tearDown() {
        e.b.d.f.c().account = null;
        e.b.a.p.w().close();
    }

    /**
     * When loginWebUrl is given, it becomes the page the screen loads instead of user_init.
     */
    static FirstActivity first(String socialLogin, String loginWebUrl) {
        TestSupport.titleUrl();
        TestSupport.appInfo("0", socialLogin);
        Intent intent = new Intent();
        if (loginWebUrl != null) {
            LoginWebViewActivity.putLoginWebUrl(intent, loginWebUrl);
        }
        return Robolectric.buildActivity(FirstActivity.class, intent).setup().get();
    }

    static String loginPageStarted(FirstActivity first) throws InterruptedException {
        // Started activities can appear late, so it waits for one before checking that it is the
        // login page.
        await(() -> shadowOf(first).peekNextStartedActivity() != null);
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(LoginWebViewActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("login_web_url");
    }

    @Test
    public void loadsTheUserInitPageWithTheSocialAreaWhenSocialLoginIsOn() {
        FirstActivity first = first("1", null);
        // Without a login web URL, the screen loads user_init with type=real.
        assertEquals(PayRequestCodes.baseUrl + "/webui_v2/user_init.php?type=real", lastUrl(first.webView));
        assertEquals(View.VISIBLE, first.socialArea.getVisibility());
        assertEquals(View.GONE, first("0", null).socialArea.getVisibility());
    }

    @Test
    public void loginSocialShowsTheSocialAreaOnlyWhenSocialLoginIsOn() throws Exception {
        FirstActivity first = first("1", AGREE);
        assertEquals(AGREE, lastUrl(first.webView));
        assertEquals(View.GONE, first.socialArea.getVisibility());
        // The area appears only after the page calls loginSocial, and only with social login on.
        // With it off, the area stays hidden even after the looper runs.
        first.new SocialBridge().loginSocial();
        await(() -> first.socialArea.getVisibility() == View.VISIBLE);

        FirstActivity off = first("0", AGREE);
        off.new SocialBridge().loginSocial();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, off.socialArea.getVisibility());
    }

    @Test
    public void ownUserInitLinksLoadInPlaceAndOtherLinksOpenTheLoginPage() throws Exception {
        FirstActivity first = first("0", null);
        String step = PayRequestCodes.baseUrl + "/webui_v2/user_init.php?step=2";
        // A user_init link on the app's own host loads in place. The same path on another host
        // leaves the web view unchanged.
        first.handleUrl(step);
        assertEquals(step, lastUrl(first.webView));
        first.handleUrl("http://elsewhere.example/webui_v2/user_init.php");
        assertEquals(step, lastUrl(first.webView));

        String terms = PayRequestCodes.baseUrl + "/webui_v2/terms.php";
        first.handleUrl(terms);
        // Any other link on the app's own host opens the login page with that URL.
        assertEquals(terms, loginPageStarted(first));

        first.clickLogin(null);
        // The login button opens the agree page with social_type=phone.
        assertEquals(AGREE + "&social_type=phone", loginPageStarted(first));
    }

    @Test
    public void backSkipsHistoryOfTheSamePage() {
        FirstActivity first = first("0", null);
        for (String page : new String[]{"user_init.php?type=real", "terms.php?p=1", "terms.php?p=2"}) {
            shadowOf(first.webView).pushEntryToHistory(PayRequestCodes.baseUrl + "/webui_v2/" + page);
        }

        // The two terms.php entries differ only in their query, and back skips both to reach
        // user_init.
        first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertEquals(PayRequestCodes.baseUrl + "/webui_v2/user_init.php?type=real", first.webView.getUrl());
    }

    @Test
    public void kakaoSignInOpensTheAgreePageWithTheAccountsFields() throws Exception {
        e.b.d.f.c().account = new e.b.d.j.a_2(7L, "라떼 한잔",
                new c_2(new c_2.AgeRange("20~29"), "0131", c_2.Gender.FEMALE, true, true, true, true));
        FirstActivity first = first("1", null);

        ((LoginButton) first.socialArea.getChildAt(0)).performClick();

        // Each field comes from the account. The nickname is URL-encoded in UTF-8 with + for the
        // space, the age range 20~29 becomes 2, the birthday is passed as given, and FEMALE
        // becomes 2.
        assertEquals(AGREE + "&social_type=kakao&social_id=7&nickname=%EB%9D%BC%EB%96%BC+%ED%95%9C%EC%9E%94"
                + "&age_range=2&birthday=0131&gender=2", loginPageStarted(first));

        e.b.d.f.c().account = new e.b.d.j.a_2(8L, "모카", new c_2(null, null, null, false, false, false, false));
        first.socialArea.getChildAt(0).performClick();
        // An account with nothing set gives 0 for age_range and gender and an empty birthday.
        assertEquals(AGREE + "&social_type=kakao&social_id=8&nickname=%EB%AA%A8%EC%B9%B4&age_range=0&birthday=&gender=0",
                loginPageStarted(first));
    }

    @Test
    public void kakaoSignInWithoutAnAccountOpensNothing() {
        FirstActivity first = first("1", null);
        first.socialArea.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no account set, no login page is started.
        assertNull(shadowOf(first).getNextStartedActivity());
    }
}
