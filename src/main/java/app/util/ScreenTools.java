/*
 * Reads and pins the screen orientation of an Activity. Two methods turn the current configuration
 * into numeric codes, and lockOrientation and unlockOrientation fix and release the requested
 * orientation, logging each call.
 */
package app.util;

import app.log.LogReporter;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

public class ScreenTools {

    // Métodos para manejo de orientación
    public static int getCurrentOrientationCode(Activity activity) {
        boolean isPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Only portrait gives 11; landscape, square or undefined all give 12.
        return (isPortrait)?11:12;
    }

    // 22 para pantallas grandes, 21 para el resto
    public static int getScreenSizeClass(Activity activity) {
        // The masked size bits are compared by value, so LARGE and XLARGE give 22, NORMAL or SMALL
        // give 21.
        boolean isTablet = (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        return (isTablet)?22:21;
    }

    public static void lockOrientation(Activity activity) {

        LogReporter.logInfo("ScreenTools","LOCK ORIENTATION");

        // The sensor variants keep the current axis while still allowing the 180-degree flip
        // within it.
        if (activity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    public static void unlockOrientation(Activity activity) {
        LogReporter.logInfo("ScreenTools","UNLOCK ORIENTATION");
        // UNSPECIFIED returns the choice to the system, undoing lockOrientation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

}
