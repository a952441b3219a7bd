/*
 * Handles incoming push data. The title and message go either to a registered screen listener, and
 * then no notification is shown, or into a high-importance notification whose tap opens
 * SplashActivity with the title and link. A refreshed token is passed to ApiClient, which stores
 * and registers it.
 */
package co.kr.tordeno.cafelunb.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import co.kr.tordeno.cafelunb.SplashActivity;
import shared.stamp.app.core.api.ApiClient;

/**
 * The app's push receiver. A message goes to the screen that listens, or else becomes a
 * notification that opens the app with the message's title and link.
 */
public class MessagingService extends FirebaseMessagingService {

    public interface PushListener {
        void showAlert(String title, String message);
    }

    /**
     * Static, so the service and whichever screen sets it share it; while it is non-null, no
     * notification is built.
     */
    public static PushListener pushListener;

    public static void setPushListener(PushListener listener) {
        pushListener = listener;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Missing keys give null, which flows as is into the alert or the notification.
        Map<String, String> data = remoteMessage.getData();
        String title = data.get("title");
        String message = data.get("message");

        // Read once into a local, so a change to the static between the check and the call cannot
        // make the call land on null.
        PushListener listener = pushListener;
        if (listener != null) {
            listener.showAlert(title, message);
            return;
        }

        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("NotificationTitle", title);
        intent.putExtra("NotificationLink", data.get("link"));
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, and its extras are replaced by the newest message's title and link.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "push";
        // Channels exist only from API 26, and creating an existing channel again keeps the single
        // channel, so creating it on each message leaves one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId, "알림", NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // The id is the clock truncated to 32 bits, so messages that arrive in different
        // milliseconds get separate notifications instead of replacing one another.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }

    /**
     * A new token is stored and sent.
     */
    @Override
    public void onNewToken(String token) {
        ApiClient.saveToken(this, token);
    }
}
