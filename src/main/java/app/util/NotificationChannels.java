/*
 * Registers the app's notification channels with the system. Each public method checks
 * isChannelCreated for its fixed id and, only when the id is absent, passes a name, description,
 * importance, vibration flag and sound to createChannel. Both helpers act only on Android 8.0 (API
 * 26) and later, so on earlier versions every call does nothing. Because existing ids are skipped,
 * edits to the text or sound here only take effect on devices where that id was never registered.
 */
package app.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

public class NotificationChannels {

    /**
     * Verifica la existencia del ID del canal de notificación especificado.
     * @param context El Contexto.
     * @param channel_id El ID del canal de notificación.
     * @return El estado de existencia del canal de notificación.
     */
    private static boolean isChannelCreated(Context context, String channel_id) {

        boolean created = false;

        // Below API 26 this always reports false, so callers go on to createChannel, which does
        // nothing there either.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // getNotificationChannel returns null for an id that was never created, which leaves
            // created false.
            if (notificationManager!=null && notificationManager.getNotificationChannel(channel_id)!=null) {
                created = true;
            }
        }
        return created;
    }

    /**
     * La creación del canal de notificación.
     * @param context El contexto.
     * @param id El Id de la notificación.
     * @param name El nombre.
     * @param description La descripción.
     * @param importanceValue La importancia.
     * @param lights Activa la vibración.
     * @param soundUri El sonido de la notificación.
     */
    private static void createChannel(Context context, String id, String name, String description, int importanceValue, boolean lights, Uri soundUri) {
        // The lights argument is passed to enableVibration, so it switches vibration, not the LED.
        // A null soundUri given to setSound makes the channel silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(id, name, importanceValue);
            notificationChannel.setDescription(description);
            notificationChannel.enableVibration(lights);
            notificationChannel.setSound(soundUri, null);

            if (notificationManager!=null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Crea el canal de notificaciones del movimiento de adjuntos.
     * @param appContext El Contexto.
     */
    public static void createDriveChannel(Context appContext) {
        // Default importance with no vibration and no sound.
        if (!isChannelCreated(appContext, "qmb_drive")) {
            String drive_name = "Movimiento de Adjuntos";
            String drive_description = "Utilización de Google Drive para el manejo de Archivos";
            int drive_importance = NotificationManager.IMPORTANCE_DEFAULT;
            Uri drive_uri = null;

            createChannel(appContext, "qmb_drive", drive_name, drive_description, drive_importance, false, drive_uri);
        }
    }

    public static void createMessagesChannel(Context appContext) {
        // Default notification sound with vibration, at default importance.
        if (!isChannelCreated(appContext, "qmb_messages")) {
            String msg_name = "Mensajes";
            String msg_description = "Nuevas alertas y mensajes relacionadas con el uso de la aplicación";
            int msg_importance = NotificationManager.IMPORTANCE_DEFAULT;
            Uri msg_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


            createChannel(appContext, "qmb_messages", msg_name, msg_description, msg_importance, true, msg_uri);
        }
    }

    public static void createNotificationChannel(Context appContext) {
        // Same settings as the messages channel, under its own id.
        if (!isChannelCreated(appContext, "qmb_not")) {
            String msg_name = "Notificación";
            String msg_description = "Estado de notificaciones de Query Mobile";
            int msg_importance = NotificationManager.IMPORTANCE_DEFAULT;
            Uri msg_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            createChannel(appContext, "qmb_not", msg_name, msg_description, msg_importance, true, msg_uri);
        }
    }

    public static void createLocationChannel(Context c) {
        // Silent, non-vibrating channel at default importance.
        if (!isChannelCreated(c, "qmb_location")) {
            String msg_name = "Posicionamiento";
            String msg_description = "Mostrar icono en la barra de notificaciones cuando Query Mobile intente obtener la ubicación del dispositivo";
            int msg_importance = NotificationManager.IMPORTANCE_DEFAULT;
            Uri msg_uri = null;

            createChannel(c, "qmb_location", msg_name, msg_description, msg_importance, false, msg_uri);
        }
    }

    public static void createSyncChannel(Context c) {
        // Silent, non-vibrating channel for sync status.
        if (!isChannelCreated(c, "qmb_sinc")) {
            String msg_name = "Sincronización";
            String msg_description = "Estado de sincronización de Query Mobile";
            int msg_importance = NotificationManager.IMPORTANCE_DEFAULT;
            Uri msg_uri = null;

            createChannel(c, "qmb_sinc", msg_name, msg_description, msg_importance, false, msg_uri);
        }
    }
}
