/*
 * Wraps two scanner back ends behind one shared instance: a Decoder that reports through Handler
 * messages, and a BarcodeReader reached through an asynchronous ReaderConnection. Either path
 * turns a scan into the same local broadcast. That broadcast carries a fixed action, a numeric
 * code under scanned_result and the text under scanned_data, so receivers need not know which back
 * end is active. One started flag gates both start paths and is cleared by either stop method.
 * CheckBarcodeTask probes both back ends in the background and reports a tipoLector string, which
 * callers pass back to enableReader, disableReader and loadProperties.
 */
package app.barcode

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import android.util.Log
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.log.LogReporter
import com.honeywell.decodemanager.barcode.DecodeResult
import decoder.Decoder
import decoder.StyleList
import es.brasalor.mobile.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import reader.BarcodeReader
import reader.FailureEvent
import reader.ReadEvent
import reader.ReaderConnection
import reader.ReaderException
import reader.ReaderSettingsException
import reader.ReaderStartException
import reader.ReaderStatus
import app.style.ViewStyleLarge
import app.style.ViewStyleSmall

class HoneywellReader {
    /**
     * Shared by both back ends. It is set by initDecoder or by a successful start() in
     * configureAndStart, and reset by either stop method. enableReader and disableReader check it
     * before touching hardware.
     */
    private var started = false

    // 70E
    private var decoder: Decoder? = null

    // 75E / CT50
    private var barcodeReader: BarcodeReader? = null
    /**
     * Kept so stopReader can close the connection that produced barcodeReader.
     */
    private var readerConnection: ReaderConnection? = null
    /**
     * Kept, like statusListener, so configureAndStart and stopReader can remove the exact listener
     * instances added earlier.
     */
    private var readListener: BarcodeReader.ReadListener? = null
    private var statusListener: BarcodeReader.StatusListener? = null

    companion object {
        /**
         * Every caller gets the same instance, so the started flag and the reader handles are
         * shared across the app.
         */
        val reader get() = INSTANCE
        private val INSTANCE = HoneywellReader()
    }

    /************************************************
     * Arranque y parada de lectores
     ************************************************/

    fun startReader(context: Context, barcodeReceiver: BroadcastReceiver?) {
        // When no reader exists yet, connecting is asynchronous: configureAndStart runs later
        // inside the connect callback, so started is still false when this method returns. A
        // reader kept from an earlier start is configured and started straight away.
        if (!started) {
            LogReporter.logInfo("HoneywellTools", "CT50: Start lector")

            if (barcodeReader == null) {
                ReaderConnection.connect(context) { connection ->
                    onReaderReady(context, connection)
                }
            } else {
                configureAndStart(context) // ya tenías barcodeReader; arranca
            }
        } else {
            LogReporter.logInfo("HoneywellTools", "Lector de códigos ya iniciado con anterioridad")
        }

        // Registered whether or not the reader was already started, and before any pending
        // connection completes.
        barcodeReceiver?.let { registerScanReceiver(context, it) }
    }

    fun stopReader(context: Context, barcodeReceiver: BroadcastReceiver?) {
       // Listeners are detached before stop() so no read or status callback reaches a reader being
       // torn down. If a step throws, the later steps are skipped and barcodeReader keeps its
       // value; the receiver is still unregistered and started cleared.
       if (barcodeReader != null) {
           LogReporter.logInfo("HoneywellTools", "CT50: Stop lector")
           try {
               barcodeReader?.removeStatusListener(statusListener)
               barcodeReader?.removeReadListener(readListener)
               barcodeReader?.stop()
               readerConnection?.close()
               // Clearing the field makes the next startReader open a fresh connection instead of
               // reusing this reader.
               barcodeReader = null
           } catch (e: Exception) {
               e.printStackTrace()
           }
       }

        barcodeReceiver?.let { unregisterScanReceiver(context, it) }
        // Cleared even when no reader existed, so a following start always runs its setup.
        started = false
    }

    // 70e
    fun startDecoder(context: Context, barcodeReceiver: BroadcastReceiver?) {
        // Unlike startReader, the Decoder is built synchronously, so started is true once
        // initDecoder returns.
        if (!started) {
            LogReporter.logInfo("HoneywellTools", "70E: Start lector")
            initDecoder(context)
        } else {
            LogReporter.logInfo("HoneywellTools", "Lector de códigos ya iniciado con anterioridad")
        }
        if (barcodeReceiver != null) {
            registerScanReceiver(context, barcodeReceiver)
        }
    }

    // 70e
    fun stopDecoder(context: Context, barcodeReceiver: BroadcastReceiver?) {
        LogReporter.logInfo("HoneywellTools", "70E: Stop lector")
        if (decoder != null) {
            try {
                // If close() throws, decoder keeps its value, but started is still cleared below.
                decoder?.close()
                decoder = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        barcodeReceiver?.let { unregisterScanReceiver(context, it) }
        started = false
    }

    /************************************************
     * Configuración y control (70E + CT50/75E)
     ************************************************/

    // 70e
    private fun initDecoder(context: Context) {
        // The Decoder reports through a Handler on the main looper, so this callback and its
        // broadcasts run on the main thread. Every message is rebroadcast with its what code as
        // scanned_result. scanned_data carries barcodeData only for 4096 and is null for any other
        // code. For 4098 the style properties are reloaded before the broadcast. Returning true
        // marks the message as handled.
        decoder = Decoder(
            context,
            Handler(Looper.getMainLooper(),
                Handler.Callback { msg: Message ->
                    var codigoLeido: String? = null
                    when (msg.what) {
                        // Lectura correcta
                        4096 -> {
                            // Any 4096 message must carry a DecodeResult in obj, or this cast
                            // throws.
                            codigoLeido = (msg.obj as DecodeResult).barcodeData
                        }
                        // Se recarga la configuración del decodificador
                        4098 -> loadProperties(context, "honeywell_70e")
                    }

                    val scannerIntent = Intent().apply {
                        action = "com.query.querypicker.barcode.scanned"
                        putExtra("com.query.querypicker.barcode.scanned_result", msg.what)
                        putExtra("com.query.querypicker.barcode.scanned_data", codigoLeido)
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(scannerIntent)
                    true
                })
        )
        started = true
    }

    // 75e / CT50
    fun showDialog(context: Context, titulo: String): Boolean {
        // Returns true only on the BarcodeReader path; false tells the caller no such reader is
        // connected.
        if (barcodeReader != null) {
            barcodeReader?.showTitle(context, null, titulo)
            return true
        }
        return false
    }

    // 70e
    fun hasDecoder(): Boolean {
        if (decoder != null) {
            // Besides reporting that a Decoder exists, this refreshes its scanner on every call
            // that returns true.
            decoder?.apply { scanner.refresh() }
            return true
        }
        return false
    }

    fun detectReader(context: Context, handler: Handler) {
        // The result arrives later on handler as a Message whose data Bundle holds the detected
        // type under "lector".
        CheckBarcodeTask(handler, context).execute()
    }

    /**
     * Synchronized with enableReader on this instance so an enable and a disable sequence never
     * interleave. It does nothing until started is true, and any tipoLector other than the two
     * known strings is ignored.
     */
    @Synchronized fun disableReader(tipoLector: String) {
        if (started) {
            if (tipoLector == "honeywell_70e") {
                decoder?.apply {
                    try {
                        // On the Decoder path, disabling means stopping the current decode.
                        stop()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else if (tipoLector == "honeywell_75e") {
                barcodeReader?.apply {
                    try {
                        // The three switches are set in order; if one throws, the later ones keep
                        // their previous state.
                        setDecodeEnabled(false)
                        setAimerEnabled(false)
                        setIlluminationEnabled(false)
                    } catch (e: ReaderException) {
                        e.printStackTrace()
                    } catch (e1: ReaderStartException) {
                        e1.printStackTrace()
                    }
                }
            }
        }
    }

    @Synchronized fun enableReader(tipoLector: String) {
        if (started) {
            if (tipoLector == "honeywell_70e") {
                decoder?.apply {
                    try {
                        // The timeout argument works out to 5 * 1200 = 6000.
                        decode(5 * 1200)
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                }
            } else if (tipoLector == "honeywell_75e") {
                barcodeReader?.apply {
                    try {
                        // Turns decoding, aimer and illumination back on in the same order used to
                        // switch them off.
                        setDecodeEnabled(true)
                        setAimerEnabled(true)
                        setIlluminationEnabled(true)
                    } catch (e: ReaderException) {
                        e.printStackTrace()
                    } catch (e1: ReaderStartException) {
                        e1.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Null or unknown tipoLector does nothing. On the Decoder path this installs a StyleList with
     * a large and a small view style, both highlighted. On the BarcodeReader path it first
     * restores a saved property map, then forces the fixed settings below, so those values win
     * over the restored profile.
     */
    fun loadProperties(context: Context, tipoLector: String?) {
        if (tipoLector == "honeywell_70e") {
            decoder?.run {
                val largeStyle = ViewStyleLarge().apply {
                    setHighlighted(true)
                }
                val smallStyle = ViewStyleSmall().apply {
                    setHighlighted(true)
                }
                val list = StyleList().apply {
                    add(largeStyle)
                    add(smallStyle)
                }
                try {
                    setProperties(list)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                    LogReporter.logInfo("HoneywellTools", "Error al cargar propiedades")
                }
            }
        } else if (tipoLector == "honeywell_75e") {
            barcodeReader?.let { reader ->
                try {
                    // Perfiles
                    val profilesFileName = context.filesDir.toString() + "/scan_profiles.ser"
                    // A missing file means no profile has been saved; only the fixed settings
                    // below are applied.
                    if (File(profilesFileName).exists()) {
                        // use closes both streams even if readObject throws. A file that does not
                        // hold a Map fails the cast here and lands in the catch, which also skips
                        // the fixed settings.
                        val profiles = FileInputStream(profilesFileName).use { fis ->
                            ObjectInputStream(fis).use { ois ->
                                @Suppress("UNCHECKED_CAST")
                                (ois.readObject() as Map<String, Any>)
                            }
                        }
                        reader.setProperties(profiles)
                    }
                    // Tipos de códigos
                    reader.setBoolean("DEC_EAN13_ENABLED", true)
                    reader.setBoolean("DEC_EAN13_CHECK_DIGIT_TRANSMIT", true)
                    reader.setBoolean("DEC_EAN8_ENABLED", true)
                    reader.setBoolean("DEC_EAN8_CHECK_DIGIT_TRANSMIT", true)
                    reader.setBoolean("NTF_GOOD_READ_ENABLED", true)
                    reader.setBoolean("NTF_BAD_READ_ENABLED", true)
                } catch (e: Exception) {
                    e.printStackTrace()
                    LogReporter.logInfo("HoneywellTools", "Error al cargar propiedades")
                }
            }
        }
    }

    /**
     * Writes the reader's current property map with Java serialization to the same
     * scan_profiles.ser that loadProperties reads, overwriting any earlier copy. It does nothing
     * without a BarcodeReader. A map holding non-serializable values fails the write, which is
     * only printed.
     */
    fun saveProfiles(context: Context) {
        barcodeReader?.let { reader ->
            val profiles = reader.properties
            try {
                FileOutputStream(context.filesDir.toString() + "/scan_profiles.ser").use { fos ->
                    ObjectOutputStream(fos).use { oos ->
                        oos.writeObject(profiles)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun registerScanReceiver(context: Context, barcodeReceiver: BroadcastReceiver) {
        // Matches the action of every broadcast this class sends, so one receiver serves both back
        // ends. Delivery stays inside the app's process through LocalBroadcastManager.
        val filter = IntentFilter("com.query.querypicker.barcode.scanned")
        LocalBroadcastManager.getInstance(context).registerReceiver(barcodeReceiver, filter)
    }

    fun unregisterScanReceiver(context: Context, barcodeReceiver: BroadcastReceiver) {
        // Must receive the same receiver instance passed to registerScanReceiver.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(barcodeReceiver)
    }

    // ReaderConnection (CT50)
    private fun onReaderReady(context: Context, connection: ReaderConnection) {
        // Runs from the connect callback. The connection is kept for stopReader, and its reader
        // becomes the active BarcodeReader before configuration.
        readerConnection = connection
        barcodeReader = readerConnection!!.reader
        configureAndStart(context)
    }

    /**
     * Requires a non-null barcodeReader; both callers set or check it first. A settings failure
     * only shows a toast and setup continues. loadProperties catches its own errors, so this catch
     * covers the trigger setting.
     */
    private fun configureAndStart(context: Context) {
        // Trigger por software: cliente controla el escaneo
        try {
            // Client control means scanning is driven by the decode switches that enableReader and
            // disableReader toggle.
            barcodeReader!!.setString("TRIG_CONTROL_MODE", "clientControl")
            loadProperties(context, "honeywell_75e")
        } catch (e: ReaderSettingsException) {
            Toast.makeText(context, "Error al aplicar la configuración del lector", Toast.LENGTH_SHORT).show()
        }

        // Old listeners are removed before new ones are made, so repeated starts on the same
        // reader never leave duplicate callbacks.
        barcodeReader?.removeReadListener(readListener)
        barcodeReader?.removeStatusListener(statusListener)
        readListener = ScanEventListener(context)
        // Holds this instance so reader status changes toggle decoding through enableReader and
        // disableReader.
        statusListener = StatusEventListener(this)
        barcodeReader?.addReadListener(readListener)
        barcodeReader?.addStatusListener(statusListener)

        try {
            // started becomes true only if start() succeeds; on failure it stays false and a toast
            // reports the reader as unavailable.
            barcodeReader!!.start()
            started = true
        } catch (e: ReaderStartException) {
            e.printStackTrace()
            Toast.makeText(context, context.getString(R.string.error_lector_nodisponible), Toast.LENGTH_SHORT).show()
        }
    }

    /************************************************
     * Helper clases nested (70E y 75E)
     ************************************************/

    class CheckBarcodeTask(private val handler: Handler, val context: Context) {

        /**
         * A probing Decoder, separate from the outer class's Decoder and closed once detection
         * ends.
         */
        private var decoder: Decoder? = null
        /**
         * Null means nothing detected yet. The value ends as "honeywell_70e", "honeywell_75e" or
         * "ninguno" and is sent to the caller.
         */
        var lectorType: String? = null

        /**
         * For any message the probing Decoder posts, this checks whether its scanner lists
         * devices; a non-empty list marks the Decoder type. Returning false leaves the message to
         * the Handler's own handling.
         */
        private val mainHandler: Handler = Handler(Looper.getMainLooper()) { msg ->
            // Comprueba si el Decoder tiene escáneres 70e conectados
            decoder?.let { dec ->
                val devices = dec.scanner.devices
                if (devices.isNotEmpty()) {
                    lectorType = "honeywell_70e"
                    Log.w("HoneywellTools", "LECTOR: HoneyWell Dolphin 70e")
                }
            }
            false
        }

        fun execute() {
            // The whole probe runs on Dispatchers.Default; only the final send switches to Main.
            CoroutineScope(Dispatchers.Default).launch {

                // === Detección 70e usando Decoder directamente ===
                decoder = try {
                    // Building the Decoder starts the probe. If construction throws, decoder stays
                    // null and no Decoder result can arrive.
                    Decoder(context, mainHandler)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                // === Si no detectó 70e, intentamos CT50/75e ===
                try {
                    // Waits 2 s for mainHandler to set lectorType. If it is still null, the type
                    // becomes "ninguno", and the connect callback overwrites it with
                    // "honeywell_75e" if a connection arrives within the next 2 s. That connection
                    // is closed at once, since only its arrival matters.
                    delay(2_000L)
                    if (lectorType == null) {
                        lectorType = "ninguno"
                        ReaderConnection.connect(context) { connection ->
                            lectorType = "honeywell_75e"
                            Log.w("HoneywellTools", "LECTOR: HoneyWell Dolphin 75e | CT50")
                            try {
                                connection.close()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        delay(2_000L)
                    }
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

                try {
                    // The probing Decoder is closed before reporting, whatever the result.
                    decoder?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                decoder = null

                // === Enviar resultado ===
                withContext(Dispatchers.Main) {
                    // lectorType is read here, so a connect callback arriving after the second
                    // delay no longer changes the reported value.
                    val msg = Message().apply {
                        val b = Bundle()
                        b.putString("lector", lectorType)
                        data = b
                    }
                    handler.sendMessage(msg)
                }
            }
        }
    }

    /**
     * Turns BarcodeReader events into the same broadcast the Decoder path sends: code 4096 with
     * the decoded data for a read, and 4097 with an empty string for a failure.
     */
    private class ScanEventListener(private val context: Context) : BarcodeReader.ReadListener {
        override fun onBarcodeRead(barcodeReadEvent: ReadEvent) {
            val lectura = barcodeReadEvent.data
            val scannerIntent = Intent().apply {
                action = "com.query.querypicker.barcode.scanned"
                putExtra("com.query.querypicker.barcode.scanned_result", 4096)
                putExtra("com.query.querypicker.barcode.scanned_data", lectura)
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(scannerIntent)
        }

        override fun onBarcodeFailure(barcodeFailureEvent: FailureEvent) {
            val failIntent = Intent().apply {
                action = "com.query.querypicker.barcode.scanned"
                putExtra("com.query.querypicker.barcode.scanned_result", 4097)
                putExtra("com.query.querypicker.barcode.scanned_data", "")
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(failIntent)
        }
    }

    /**
     * A ready status turns decoding, aimer and illumination on; any other status turns them off.
     * Both calls do nothing until started is true.
     */
    private class StatusEventListener(private val honeywellReader: HoneywellReader) : BarcodeReader.StatusListener {
        override fun onStatusUpdate(status: ReaderStatus) {
            try {
                if (status.isReady) {
                    honeywellReader.enableReader("honeywell_75e");
                } else {
                    honeywellReader.disableReader("honeywell_75e");
                }
            } catch (e: Exception) {
                e.printStackTrace();
            }
        }
    }


}
