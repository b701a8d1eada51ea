/*
 * Controls a scanner whose reads arrive as ordinary system broadcasts, through one shared
 * instance. startScanner registers the caller's receiver for the serial data action only when the
 * scanner package is installed, and stopScanner unregisters it. The started flag keeps a second
 * start from registering again. Trigger mode is switched by writing a single ASCII digit to a
 * sysfs file, and openScannerSettings chooses between two settings screens.
 */
package app.barcode

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import app.log.LogReporter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class MaxiReader {

    private var started = false

    private val disabledLevel: Int = 0
    private val enabledLevel: Int = 1

    companion object {
        val reader get() = INSTANCE
        private val INSTANCE = MaxiReader()

        /**
         * Returns true unless getPackageInfo throws NameNotFoundException. A null name fails the
         * !! check with an exception instead of returning false.
         */
        fun isPackageInstalled(packagename: String?, packageManager: PackageManager): Boolean {
            var found = true
            try {
                packageManager.getPackageInfo(packagename!!, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                found = false
                e.printStackTrace()
            }
            return found
        }

        fun isScannerInstalled(context: Context): Boolean {
            val pm = context.packageManager
            return isPackageInstalled("com.android.barcodescanner", pm)
        }
    }

    private fun writeTriggerLevel(level : Int) {
        val dev = "/sys/devices/soc/10003000.keypad/scan_leveltrigger_enable"
        // Any level other than enabledLevel writes '0', so only 1 yields '1'.
        val bytes = if (level == enabledLevel) { byteArrayOf('1'.code.toByte()) } else { byteArrayOf('0'.code.toByte()) }
        val file = File(dev)
        // Write errors, such as a missing file or denied access, are only printed; callers get no
        // result.
        try {
            val output = FileOutputStream(file)
            try {
                output.write(bytes)
                output.flush()
            } finally {
                // Closed in finally so the stream is released even when write or flush throws.
                output.close()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun disableTrigger() {
        writeTriggerLevel(disabledLevel)
    }

    fun enableTrigger() {
        writeTriggerLevel(enabledLevel)
    }

    /**
     * Prefers the settings action of es.brasalor.maxiscanner. Otherwise it falls back to the launcher
     * intent of com.android.barcodescanner. Returns false if neither is available.
     */
    fun openScannerSettings(context: Context) : Boolean {
        // Returns true as soon as an activity start is requested. startActivity throws if no
        // activity handles the settings action.
        val maxiPkg = "es.brasalor.maxiscanner"
        val pm = context.packageManager
        if (isPackageInstalled(maxiPkg, pm)) {
            val maxi = Intent()
            maxi.setAction("es.brasalor.maxiscanner.SETTINGS")
            context.startActivity(maxi)
            return true
        }
        else {
            val scannerPkg = "com.android.barcodescanner"
            val pm1 = context.packageManager
            if (isPackageInstalled(scannerPkg, pm1)) {
                val intent = context.packageManager.getLaunchIntentForPackage(scannerPkg)
                if (intent != null) {
                    context.startActivity(intent)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Returns false without registering when the scanner package is missing or the receiver is
     * null. When already started it returns true and registers nothing.
     */
    fun startScanner(context: Context, barcodeReceiver: BroadcastReceiver?) : Boolean {
        if (!started) {
            LogReporter.logInfo("MaxiTools", "Maxi: Start lector")
            val pm = context.packageManager
            if (isPackageInstalled("com.android.barcodescanner", pm)) {
                if (barcodeReceiver != null) {
                    // Uses Context.registerReceiver because reads come as system broadcasts, not
                    // through LocalBroadcastManager.
                    context.registerReceiver(barcodeReceiver, IntentFilter("com.android.serial.BARCODEPORT_RECEIVEDDATA_ACTION"))
                    started = true
                }
            }
        }
        else {
            LogReporter.logInfo("MaxiTools", "Lector de códigos ya iniciado con anterioridad")
        }
        return started
    }

    fun stopScanner(context: Context, barcodeReceiver: BroadcastReceiver?) {
        LogReporter.logInfo("MaxiTools", "Maxi: Stop lector")
        if (barcodeReceiver != null)
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException.
                // It is caught here, so stop can be called repeatedly.
                context.unregisterReceiver(barcodeReceiver)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        started = false
    }

}
