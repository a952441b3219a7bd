/*
 * Robolectric tests for the splash screen, launched through `AppStart.launch` with optional
 * notification extras. On launch the screen saves app info fetched from the stub server, sends the
 * stored push token, and routes to the next screen. The routing tests first consume the start made
 * during launch, then change the stored app info or the base URL and call `routeNextScreen` or
 * `getAppinfo` again. The base URL set on WaldNDK outlives a test, so the test that points it
 * elsewhere always restores it.
 */
package co.kr.tordeno.cafelunb;

import static co.kr.tordeno.cafelunb.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.mimerex.stamp.WaldNDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import shared.stamp.app.core.util.PrefsUtil;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @Test
    public void launchSavesAppInfoSendsTheTokenAndRoutesToMainWithItsExtras() throws Exception {
        PrefsUtil.savePushToken(RuntimeEnvironment.getApplication(), "splash-token");
        Bundle extras = new Bundle();
        extras.putString("NotificationLink", "COUPON");

        // The extras bundle stands for what a notification tap delivers. Its link must reach
        // MainActivity unchanged.
        Activity splash = AppStart.launch(extras);

        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("COUPON", main.getStringExtra("NotificationLink"));
        // These two values are the app info the splash screen stores after fetching it at launch.
        assertEquals("1.0.3", PrefsUtil.getString(splash, PrefsUtil.versionKey));
        assertEquals("1", PrefsUtil.getString(splash, PrefsUtil.KEY_SOCIAL_LOGIN));
        assertNotNull(((SplashActivity) splash).getSignatureHash(splash));
        // The token saved before launch is registered in the background, so the test waits for it.
        await(() -> StubServer.received("register_token").stream().anyMatch(f -> "splash-token".equals(f.get("token"))));
    }

    @Test
    public void noTokenAndNotFirstLaunchRoutesToFirst() throws Exception {
        SplashActivity splash = (SplashActivity) AppStart.launch(null);
        // Consuming the launch's own start leaves only the one made by `routeNextScreen`.
        shadowOf(splash).getNextStartedActivity();
        // With first launch "0" and no push token stored, routing goes to FirstActivity.
        TestSupport.appInfo("0", "1");

        splash.routeNextScreen();

        assertEquals(FirstActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreadableAppInfoOnFirstLaunchStillRoutes() throws Exception {
        SplashActivity splash = (SplashActivity) AppStart.launch(null);
        shadowOf(splash).getNextStartedActivity();
        // Stored app info is cleared, and the URL points to a local port where the fetch is
        // expected to fail.
        PrefsUtil.prefs(splash).edit().clear().commit();
        new WaldNDK().setTitleUrl("http://localhost:1");
        try {
            splash.getAppinfo();
            // The fetch fails off the main thread, and the route may be posted with a delay, so
            // the clock is advanced on every round.
            await(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return shadowOf(splash).peekNextStartedActivity() != null;
            });
        } finally {
            // The base URL is restored even when the wait fails, since later code reads it.
            TestSupport.titleUrl();
        }
        // Even with no app info on a first launch, routing still reaches MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
