/*
 * Turns each incoming Firebase Cloud Messaging message into a local notification.
 * onMessageReceived copies the known data keys into a Bundle and reads the title and body from the
 * notification part. showNotification then builds an Intent holding those extras, wraps it in a
 * PendingIntent and posts it on the "qmb_messages" channel. The notification id is fixed at 1003,
 * so each new message replaces the one before. onNewToken only logs.
 */
package es.brasalor.mobile.service.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import es.brasalor.mobile.R;
import es.brasalor.mobile.home.ui.ActMensaje;

import app.log.LogReporter;

public class MessagingService extends FirebaseMessagingService {

    private void showNotification(String message, String title, Bundle data, boolean hasData) {
        Intent intent;

        // With a data payload a tap opens ActMensaje; otherwise the Intent names no target class.
        if (hasData)
            intent = new Intent(this, ActMensaje.class);
        else
            intent = new Intent();

        // Extras are copied as strings, including keys whose value is null, such as an absent
        // "http".
        for (String key : data.keySet()) {
            intent.putExtra(key, data.getString(key));
        }

        PendingIntent pendingIntent;

        // FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_ONE_SHOT and
        // FLAG_UPDATE_CURRENT only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                    0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                    0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // On API 26 and later the notification appears only if a channel with this id has been
        // created.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "qmb_messages")
                        .setSmallIcon(R.drawable.ic_stat_sincronizacion)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify(1003 /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Both stay null when the message has no notification part, which gives a notification
        // with no title or text.
        String title = null, message = null;
        boolean hasData = false;

        LogReporter.logInfo("MessagingService", "onMessageReceived");

        // Check if message contains a data payload.
        final Bundle data = new Bundle();

        if (remoteMessage.getData().size() > 0) {
            hasData = true;

            LogReporter.logInfo("MessagingService", "Message data payload: " + remoteMessage.getData());

            String image = remoteMessage.getData().get("image");
            String url1 = remoteMessage.getData().get("title");
            String url2 = remoteMessage.getData().get("content");
            String http = remoteMessage.getData().get("http");
            String intent = remoteMessage.getData().get("intent");

            // These five keys are put even when absent from the payload, as null values.
            data.putString("image", image);
            data.putString("title", url1);
            data.putString("content", url2);

            // Only the numbered content keys 1 to 10 that are non-null and non-empty are copied;
            // e.g. content1 and content3 present give just those two keys, and content11 is
            // ignored.
            for (int i = 1; i <= 10; i++) {
                String content = remoteMessage.getData().get("content" + i);
                if (content != null && !content.isEmpty())
                    data.putString("content" + i, content);
            }

            data.putString("http", http);
            data.putString("intent", intent);
        }

        RemoteMessage.Notification notification = remoteMessage.getNotification();

        if (notification != null) {
            title = notification.getTitle();
            message = notification.getBody();
        }

        // Called for every message, even one with neither a data nor a notification part.
        showNotification(message, title, data, hasData);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        LogReporter.logInfo("MessagingService", "onNewToken");
        LogReporter.logInfo("MessagingService", "Token renewed");
    }

}
