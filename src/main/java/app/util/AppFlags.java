package app.util;

/**
 * Process-wide static flags, all false each time the process starts.
 */
public class AppFlags {

    public static boolean offlineMode = false;

    public static boolean syncPending = false;

    public static boolean disableImageZoom = false;

}
