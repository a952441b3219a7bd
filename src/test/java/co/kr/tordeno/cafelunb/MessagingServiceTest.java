/*
 * Robolectric tests for the push message service. `setUp` gives it a stub server, the base URL and
 * stored app info, clears the static push listener, and creates the service. `message()` builds a
 * RemoteMessage whose data carries `title`, `message` and `link`. When a main screen exists, the
 * message is shown there as a dialog. With no listener, it becomes a notification that opens
 * SplashActivity with `NotificationTitle` and `NotificationLink` extras, the same extras
 * MainActivity routes on. A new token is stored and sent to the server.
 */
package co.kr.tordeno.cafelunb;

import static co.kr.tordeno.cafelunb.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import co.kr.tordeno.cafelunb.push.MessagingService;
import shared.stamp.app.core.util.PrefsUtil;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    MessagingService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.titleUrl();
        TestSupport.appInfo("1", "1");
        // The listener is static. Clearing it keeps a screen from an earlier test from catching
        // messages meant for the no-screen case.
        MessagingService.setPushListener(null);
        service = Robolectric.buildService(MessagingService.class).create().get();
    }

    /**
     * The service reads only these three data keys; `link` takes the same values as the
     * notification extras, such as `NOTICE` or `COUPON`.
     */
    static RemoteMessage message(String title, String message, String link) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("message", message);
        data.put("link", link);
        return new RemoteMessage(data);
    }

    @Test
    public void messageGoesToTheListeningScreen() throws Exception {
        // Creating a main screen is enough for it to receive messages, so the message becomes a
        // dialog instead of a notification.
        MainActivityTest.main(null);

        service.onMessageReceived(message("스탬프 적립", "1개가 적립되었습니다", "NOTICE"));

        AlertDialog dialog = TestSupport.dialog();
        // The dialog body shows the `message` field; the title is not checked here.
        assertEquals("1개가 적립되었습니다", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void messageWithNoScreenListeningBecomesANotificationThatOpensTheApp() {
        service.onMessageReceived(message("[주문] 준비 완료", "픽업해 주세요", "COUPON"));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification's pending intent starts the splash screen, which forwards these extras
        // to MainActivity.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("[주문] 준비 완료", opens.getStringExtra("NotificationTitle"));
        assertEquals("COUPON", opens.getStringExtra("NotificationLink"));
    }

    @Test
    public void newTokenIsStoredAndSent() throws Exception {
        // The token is stored before sending, and the server receives it through `register_token`.
        service.onNewToken("fresh-token");

        assertEquals("fresh-token", PrefsUtil.getPushToken(service));
        await(() -> StubServer.received("register_token").stream().anyMatch(f -> "fresh-token".equals(f.get("token"))));
    }
}
