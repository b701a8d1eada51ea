/*
 * Feeds RemoteMessages to MessagingService.onMessageReceived and inspects the notification posted
 * under id 1003, reading back the intent saved in its content PendingIntent. A message with title
 * and content data yields an intent for ActMensaje. That screen is then built from the intent to
 * check the shown texts. A message without data yields an intent with no component.
 */
package es.brasalor.mobile.service.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import es.brasalor.mobile.R;
import es.brasalor.mobile.home.ui.ActMensaje;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    /**
     * Each call sets up a fresh service; the notification with id 1003 must have been posted, or
     * reading its contentIntent fails.
     */
    private Intent postedIntent(RemoteMessage message) {
        MessagingService service = Robolectric.setupService(MessagingService.class);
        service.onMessageReceived(message);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = Shadows.shadowOf(manager).getNotification(1003);
        return Shadows.shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aDataMessageBecomesANotificationThatOpensTheMessageScreenWithItsText() {
        Intent intent = postedIntent(new RemoteMessage.Builder("server@fcm")
                .addData("title", "Aviso de ruta")
                .addData("content", "Mañana se cierra el almacén a las 14:00")
                .addData("content2", "Segunda línea")
                .build());

        assertEquals(ActMensaje.class.getName(), intent.getComponent().getClassName());
        ActMensaje screen = Robolectric.buildActivity(ActMensaje.class, intent).setup().get();
        assertEquals("Aviso de ruta", ((TextView) screen.findViewById(R.id.tvMensajeTitle)).getText().toString());
        // The screen joins content and content2 with one space, as the expected text shows.
        assertEquals("Mañana se cierra el almacén a las 14:00 Segunda línea", ((TextView) screen.findViewById(R.id.tvMensajeContent)).getText().toString());
    }

    @Test
    public void aMessageWithoutDataOpensNoScreen() {
        Intent intent = postedIntent(new RemoteMessage.Builder("server@fcm").build());

        // With no data, the saved intent names no screen to open.
        assertNull(intent.getComponent());
    }
}
