/*
 * Wraps the barcode-reader hardware behind one lazily created instance and parses GS1-128 style
 * strings. The companion's two parsers walk a string as a chain of known two-digit identifiers,
 * each followed by a field of fixed maximum length. isGs1Code only reports whether the walk
 * succeeds, while parseGs1 also stores each field in a Bundle. setMessageHandler starts reader
 * detection and routes each result through handleLectorMessage, which settles the "lector" value
 * before passing it on. That value ("honeywell_70e", "honeywell_75e" or "maxi") then selects the
 * reader that initLector, startScanning, stopScanning and releaseLector talk to; any other value
 * makes those calls do nothing.
 */
package app.barcode

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import app.log.LogReporter

/**
 * The constructor is public, so getInstance is only one way to obtain an instance; the companion
 * keeps track of just the one it creates.
 */
class BarcodeScanner() {
    companion object {
        // Singleton
        private var instance: BarcodeScanner? = null

        /**
         * Synchronized on the companion object, and it checks instance again inside the lock, so
         * two threads that both passed the unlocked null check in getInstance still create just
         * one object; the second thread only logs that it found an existing one.
         */
        @Synchronized
        private fun createInstance() {
            if (instance == null) {
                LogReporter.logInfo("BarcodeTools", "Nueva instancia")
                instance = BarcodeScanner()
            } else {
                LogReporter.logInfo("BarcodeTools", "Recupero instancia")
            }
        }

        @JvmStatic
        fun getInstance(): BarcodeScanner? {
            // The null test outside the lock skips synchronization once the instance exists.
            if (instance == null) {
                createInstance()
            }
            // Only createInstance assigns instance, and always to a new object, so the value is
            // non-null after the call despite the nullable return type.
            return instance
        }

        // Comprueba si la cadena es un código GS1-128 válido.
        @JvmStatic
        fun isGs1Code(codigo: String?): Boolean {
            // Reset to false before each identifier and set true once that identifier is found in
            // the table, so it ends true only when the walk stops after a known field; null or
            // empty input returns false without walking.
            var isGS128 = false
            if (codigo != null && codigo.length > 0) {
                // Maps each recognised two-digit identifier to the length of the field that
                // follows it; the lot field under 10 is read as up to 20 characters, and no
                // separator is looked for.
                val gs1 = HashMap<String, Int>()
                gs1["00"] = 18  // Identificador Serial (SSCC)
                gs1["01"] = 14  // Identificador (EAN 13)
                gs1["02"] = 14  // Identificador (EAN 13) a granel
                gs1["10"] = 20  // Identificador de Lote
                gs1["11"] = 6   // Identificador Fecha Fabricacion
                gs1["13"] = 6   // Identificador Fecha Envasado
                gs1["15"] = 6   // Identificador Fecha Consumo
                gs1["17"] = 6   // Identificador Fecha Caducidad
                gs1["37"] = 8   // Identificador de cantidades
                gs1["31"] = 8   // Peso Neto en Kilos. Contenido.
                gs1["33"] = 8   // Peso Bruto en Kilos. Contenido.

                var i = 0
                // Needs two characters for an identifier, so a single character left over after
                // the last field ends the loop and is ignored: "01" plus 14 digits plus "X" still
                // returns true.
                while (i + 2 <= codigo.length) {
                    val identificador = codigo.substring(i, i + 2)
                    isGS128 = false
                    // Scanning every entry for an equal key amounts to a map lookup; an unknown
                    // identifier leaves isGS128 false.
                    for ((key, value) in gs1) {
                        if (key == identificador) {
                            i += 2
                            val contenido: String
                            // A field cut short by the end of the string is accepted as it is. For
                            // "01123", i becomes 2, and 2 + 14 exceeds 5, so the field is "123"
                            // and the result is true.
                            contenido = if (i + value <= codigo.length) {
                                codigo.substring(i, i + value)
                            } else {
                                codigo.substring(i)
                            }
                            i += contenido.length
                            isGS128 = true
                            break
                        }
                    }
                    // Stops at the end of the string or at the first unknown identifier; in the
                    // second case the method returns false even if earlier fields were valid.
                    if (i >= codigo.length || !isGS128) {
                        break
                    }
                }
            }
            return isGS128
        }

        // Parsea un código GS1-128 a un Bundle con el contenido de cada identificador.
        @JvmStatic
        fun parseGs1(codigo: String?): Bundle {
            var isGS128 = false
            // Always returned, even for null or empty input, with at least the isGS128 flag set.
            val datosBundle = Bundle()
            if (codigo != null && codigo.length > 0) {
                // A one-character code skips the walk entirely and yields isGS128 false.
                if (codigo.length >= 2) {
                    val gs1 = HashMap<String, Int>()
                    gs1["00"] = 18  // Identificador Serial (SSCC)
                    gs1["01"] = 14  // Identificador (EAN 13)
                    gs1["02"] = 14  // Identificador (EAN 13) a granel
                    gs1["10"] = 20  // Identificador de Lote
                    gs1["11"] = 6   // Identificador Fecha Fabricacion
                    gs1["13"] = 6   // Identificador Fecha Envasado
                    gs1["15"] = 6   // Identificador Fecha Consumo
                    gs1["17"] = 6   // Identificador Fecha Caducidad
                    gs1["37"] = 8   // Identificador de cantidades
                    gs1["31"] = 8   // Peso Neto en Kilos. Contenido.
                    gs1["33"] = 8   // Peso Bruto en Kilos. Contenido.

                    var i = 0
                    while (true) {

                        val identificador: String
                        // The loop has no length test of its own. When exactly one character
                        // remains after a field, substring throws, the trace is printed and the
                        // walk ends, keeping the isGS128 value from that field.
                        try {
                            identificador = codigo.substring(i, i + 2)
                        } catch (e: StringIndexOutOfBoundsException) {
                            e.printStackTrace()
                            break
                        }

                        isGS128 = false
                        for ((key, value) in gs1) {
                            if (key == identificador) {
                                i += 2
                                val contenido: String
                                contenido = if (i + value <= codigo.length) {
                                    codigo.substring(i, i + value)
                                } else {
                                    codigo.substring(i)
                                }
                                i += contenido.length
                                // Each known identifier stores its field under its own key; a
                                // repeated identifier overwrites the earlier value in the Bundle.
                                if (key == "00") {
                                    datosBundle.putString("unidad_envio", contenido)
                                } else if (key == "01" || key == "02") {
                                    // Example: "01" followed by "08412345678905" stores
                                    // "8412345678905"; only one leading zero is removed.
                                    datosBundle.putString("agrupacion",
                                        // Si empieza por cero, se quita ese primer dígito
                                        if (contenido.length > 0 && contenido[0] == '0') contenido.substring(1) else contenido
                                    )
                                } else if (key == "10") {
                                    datosBundle.putString("lote", contenido)
                                } else if (key == "11") {
                                    datosBundle.putString("fecha_fabricacion", contenido)
                                } else if (key == "13") {
                                    datosBundle.putString("fecha_envasado", contenido)
                                } else if (key == "15") {
                                    datosBundle.putString("fecha_consumo", contenido)
                                } else if (key == "17") {
                                    datosBundle.putString("fecha_caducidad", contenido)
                                } else if (key == "37") {
                                    datosBundle.putString("cantidades", contenido)
                                } else if (key == "31") {
                                    // The first two field characters are read as an integer and
                                    // the rest kept as a string: "31" followed by "02001250"
                                    // stores 2 and "001250". toInt throws NumberFormatException on
                                    // non-digits, and substring throws when the field has fewer
                                    // than two characters; neither is caught here.
                                    var decimales: String? = contenido.substring(0, 2)
                                    val decimascon = decimales!!.toInt()
                                    decimales = contenido.substring(2)
                                    datosBundle.putInt(
                                        "peso_neto_kilos_decimal",
                                        decimascon
                                    )
                                    datosBundle.putString("peso_neto_kilos_contenido", decimales)
                                } else if (key == "33") {
                                    var decimales: String? = contenido.substring(0, 2)
                                    val decimascon = decimales!!.toInt()
                                    decimales = contenido.substring(2)
                                    datosBundle.putInt(
                                        "peso_bruto_kilos_decimal",
                                        decimascon
                                    )
                                    datosBundle.putString("peso_bruto_kilos_contenido", decimales)
                                }
                                isGS128 = true
                                break
                            }
                        }
                        // Fields read before an unknown identifier stay in the Bundle even though
                        // isGS128 ends up false.
                        if (i >= codigo.length || !isGS128) {
                            break
                        }
                    }
                }
            }
            // False for null, empty or one-character input and whenever the walk stopped on an
            // unknown identifier.
            datosBundle.putBoolean("isGS128", isGS128)
            return datosBundle
        }

        /**
         * Always forwards a new Message to the caller's handler. A null "lector" becomes "no", and
         * "ninguno" becomes "maxi" when MaxiReader reports its scanner installed, "no" otherwise;
         * every other value passes unchanged. Only the data Bundle, the same object as the
         * incoming one, is carried over, so the original's what, arg1, arg2 and obj are not
         * forwarded.
         */
        private fun handleLectorMessage(handler: Handler, context: Context, msg: Message): Boolean {
            val msgData = msg.data
            when (val lector = msgData.getString("lector")) {
                null -> {
                    msgData.putString("lector", "no")
                    val message2 = Message()
                    message2.data = msgData
                    handler.sendMessage(message2)
                }
                "honeywell_70e" -> {
                    Log.w("BarcodeTools", "LECTOR: HoneyWell Dolphin 70e")
                    val message2 = Message()
                    message2.data = msgData
                    handler.sendMessage(message2)
                }
                "honeywell_75e" -> {
                    Log.w("BarcodeTools", "LECTOR: HoneyWell Dolphin 75e | CT50")
                    val message2 = Message()
                    message2.data = msgData
                    handler.sendMessage(message2)
                }
                "ninguno" -> {
                    val checkMaxiAvailability = MaxiReader.isScannerInstalled(context)
                    var lectorName = ""
                    if (checkMaxiAvailability) {
                        Log.w("BarcodeTools", "LECTOR: MAXI-21")
                        lectorName = "maxi"
                    } else {
                        Log.w("BarcodeTools", "LECTOR: NINGUNO")
                        lectorName = "no"
                    }
                    msgData.putString("lector", lectorName)
                    val message2 = Message()
                    message2.data = msgData
                    handler.sendMessage(message2)
                }
                else -> {
                    msgData.putString("lector", lector)
                    val message2 = Message()
                    message2.data = msgData
                    handler.sendMessage(message2)
                }
            }
            // Returning false means the callback did not consume the message, so
            // Handler.handleMessage also runs; the plain Handler built in setMessageHandler does
            // nothing there.
            return false
        }
    }


    fun setMessageHandler(handler: Handler, context: Context) {
        // Built on the main looper, so handleLectorMessage runs on the main thread whatever thread
        // the detection result is posted from.
        val messageHandler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
            handleLectorMessage(handler, context, msg)
        })
        HoneywellReader.reader.detectReader(context, messageHandler)
    }

    fun release(context: Context) {
        // Only the Honeywell reader is called here; MaxiReader gets no call.
        HoneywellReader.reader.saveProfiles(context)
    }

    fun isHoneywellReady(): Boolean {
        return HoneywellReader.reader.hasDecoder()
    }

    fun checkHoneywell(context: Context, titulo: String): Boolean {
        return HoneywellReader.reader.showDialog(context, titulo)
    }

    fun checkMaxi(context: Context): Boolean {
        return MaxiReader.reader.openScannerSettings(context)
    }

    fun startScanning(tipoLector: String, activity: Activity, receiver: BroadcastReceiver?) {
        LogReporter.logInfo("BarcodeTools", "startLectorCodigos")
        // Any exception while starting is printed and swallowed, so the caller gets no sign of
        // failure; an unrecognised tipoLector such as "no" does nothing.
        try {
            when (tipoLector) {

                "honeywell_70e" -> startHoneywell70(activity, receiver)
                "honeywell_75e" -> startHoneywell75(activity, receiver)
                "maxi" -> startMaxi(activity, receiver)

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopScanning(tipoLector: String, activity: Activity, receiver: BroadcastReceiver?) {
        // Unlike in startScanning, exceptions from stopping a reader are not caught and reach the
        // caller.
        when (tipoLector) {

            "honeywell_70e" -> stopHoneywell70(activity, receiver)
            "honeywell_75e" -> stopHoneywell75(activity, receiver)
            "maxi" -> stopMaxi(activity, receiver)
        }
    }

    fun releaseLector(tipoLector: String) {
        // Calls the enable counterparts of the disable calls made in initLector; both Honeywell
        // models share HoneywellReader.reader and receive tipoLector to tell them apart.
        when (tipoLector) {
            "honeywell_70e", "honeywell_75e" -> HoneywellReader.reader.enableReader(tipoLector)
            "maxi" -> MaxiReader.reader.enableTrigger()
        }
    }
    //----------------------------------------------------------------------------------------------
    // METODOS PRIVADOS NECESARIOS PARA QUE COMUNIQUEN CON LOS RESPECTIVOS LECTORES-----------------
    private fun startHoneywell75(context: Context, receiver: BroadcastReceiver?) {
        // The 75e path uses startReader and stopReader, while the 70e path uses startDecoder and
        // stopDecoder on the same HoneywellReader object; the Activity is passed on as a plain
        // Context.
        HoneywellReader.reader.startReader(context, receiver)
    }

    private fun startHoneywell70(context: Context, receiver: BroadcastReceiver?) {
        HoneywellReader.reader.startDecoder(context, receiver)
    }

    private fun startMaxi(context: Context, receiver: BroadcastReceiver?) {
        MaxiReader.reader.startScanner(context, receiver)
    }

    private fun stopHoneywell70(context: Context, receiver: BroadcastReceiver?) {
        HoneywellReader.reader.stopDecoder(context, receiver)
    }

    private fun stopHoneywell75(context: Context, receiver: BroadcastReceiver?) {
        HoneywellReader.reader.stopReader(context, receiver)
    }

    private fun stopMaxi(context: Context, receiver: BroadcastReceiver?) {
        MaxiReader.reader.stopScanner(context, receiver)
    }

    /**
     * Disables the chosen reader or trigger, which releaseLector re-enables; an unknown tipoLector
     * is ignored by both.
     */
    fun initLector(tipoLector: String) {
        when (tipoLector) {
            "honeywell_70e", "honeywell_75e" -> HoneywellReader.reader.disableReader(tipoLector)
            "maxi" -> MaxiReader.reader.disableTrigger()
        }
    }
}
