/*
 * Lets the user pick a bonded Bluetooth device of class 0x680, or reuse a stored MAC address, and
 * connects to it off the main thread. The outcome goes to a caller-supplied Handler as a Message
 * whose Bundle holds an int under "result" and a device under "btdevice". connectToDevice checks
 * permission, the adapter and the bonded list, then either shows a picker, re-enters itself with
 * the chosen address, or starts a BluetoothConnectTask. The task shows a cancellable progress
 * dialog, runs tryConnect on Dispatchers.IO, then returns to the main thread to close the socket
 * and post the result.
 */
package app.ticket

import app.dialog.MessageDialog
import app.log.LogReporter
import app.prefs.AppSettings
import app.util.PermissionHelper
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import es.brasalor.mobile.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.IOException

/**
 * En esta clase se permite que un usuario seleccione la impresora Bluetooth configurada en el sistema (si la hay) y,
 * una vez seleccionada, se intenta conectar a la misma via bluetooth.
 * @see [BluetoothConnectTask]
 */
class BluetoothPrinterPicker(private val activity: AppCompatActivity) {

    /**
     * Clase estatica para intentar la conexion a la impresora seleccionada , si se solicita
     */
    class BluetoothConnectTask(private val handler: Handler, private val activity: AppCompatActivity, private val device: BluetoothDevice) {

        /**
         * Holds the socket from the latest attempt; tryConnect reassigns it for each method, and
         * notifyResult or the cancel path in startConnect closes it.
         */
        private var socket: BluetoothSocket? = null

        /**
         * Built at construction and rebuilt by showProgress; notifyResult dismisses it only while
         * it is showing, so an instance that was never shown is just skipped.
         */
        private var progressDialog = ProgressDialog(this.activity)

        /**
         * Stays null until startConnect assigns it. tryConnect treats a null job as still
         * active.
         */
        private var job: Job? = null

        /**
         * Intenta conectar al socket de bluetooth seleccionado por 3 metodos distintos
         */
        fun tryConnect():Boolean{

            // Para Bluetooth solicitamos también el permiso específico de conexión
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !PermissionHelper
                .hasBluetoothConnectPermission(activity.applicationContext)) {
                // Without BLUETOOTH_CONNECT on Android 12+ no socket is attempted and the result
                // is a plain failure.
                return false
            }


            val uuids = device.uuids
            // Only the first advertised UUID is used; a device reporting a null or empty UUID
            // array fails here without reaching the reflective channel-1 attempt.
            if (uuids == null || uuids.isEmpty() || uuids[0] == null || uuids[0].getUuid() == null)
                return false

            // selectedMethod picks the attempt: 0 is a secure RFCOMM socket to the service record,
            // 1 an insecure one, 2 a reflective createRfcomm on channel 1. Each failed connect
            // closes the socket and advances it; e.g. the secure, insecure and channel-1 connects
            // all throw, selectedMethod reaches 3 and false is returned.
            var selectedMethod = 0

            // Set only when creating the socket for method 0 or 1 throws IOException, which leaves
            // the loop for the single insecure retry below.
            var error: Throwable? = null

            while (error == null) {

                if (selectedMethod == 0)
                    try {
                        socket = device.createRfcommSocketToServiceRecord(uuids[0].uuid)
                    } catch (ioError: IOException) {
                        error = ioError
                        break
                    }
                else if (selectedMethod == 1)
                    try {
                        socket = device.createInsecureRfcommSocketToServiceRecord(uuids[0].uuid)
                    } catch (ioError: IOException) {
                        error = ioError
                        break
                    }
                else if (selectedMethod == 2)
                    try {

                        // Método de último recurso: Usar reflection para acceder a un método
                        // privado del sistema que crea en socket ignorando los identificadores
                        // de servicio (UUID)

                        var m = device.javaClass.getMethod("createRfcommSocket",
                            Int::class.javaPrimitiveType)
                        // Canal RFCOMM 1
                        socket = m.invoke(device, 1) as BluetoothSocket
                    } catch (ioError: Exception) {
                        // Errors from the reflective lookup or invoke are only printed, and the
                        // connect step below still runs on whatever socket holds.
                        ioError.printStackTrace()
                    }




                var connected = false
                try {
                    // Copied to a local because socket is a mutable property, so the null check
                    // still holds when connect is called.
                    val currentSocket = socket
                    if (currentSocket != null) {
                        currentSocket.connect()
                        connected = true
                    }
                } catch (ioError: Exception) {
                    ioError.printStackTrace()
                    try { socket?.close() } catch (closeError: IOException) { closeError.printStackTrace() }
                    // Advancing after the close makes the next pass of the loop use the next
                    // creation method.
                    selectedMethod++
                }

                // Si no funciona por ninguno de los 3 métodos, lo damos por fallido:
                if (!connected && this.job?.isActive != false && selectedMethod < 3) continue
                // Reached once connected, once the job is cancelled (a null job counts as active),
                // or after three failed methods; a cancel during a connect therefore yields false
                // only after that attempt ends.
                return connected
            }

            // Si falla la creacion del socket, se reintenta con un socket inseguro
            error?.printStackTrace()
            // Reached only through a break after a creation IOException; the message is logged,
            // then one insecure socket is created and connected, returning true on success and
            // false, after closing, on an IOException.
            LogReporter.logCrashlyticsMessage(error?.message)
            try {
                socket = device.createInsecureRfcommSocketToServiceRecord(uuids[0].uuid)
                socket?.connect()
                return true
            } catch (ioError: IOException) {
                ioError.printStackTrace()
                try {
                    socket?.close()
                    return false
                } catch (closeError: Exception) {
                    closeError.printStackTrace()
                    return false
                }
            }

        }

        /**
         * Cancela el intento de conexion en curso
         */
        private fun onProgressCancel(dialog: DialogInterface, which: Int) {
            // Cancelling the job is noticed by tryConnect only between attempts; startConnect then
            // closes the socket instead of posting a result.
            job?.cancel()
        }
        /**
         * Crea y muestra un cuadro de dialogo de proceso con una etiqueta
         * @see [ProgressDialog]
         */
        fun showProgress(){

            // A fresh dialog per call, so a previously dismissed instance is never shown again.
            progressDialog = ProgressDialog(this.activity)
            progressDialog.isIndeterminate = true
            progressDialog.setMessage(activity.getString(R.string.dialog_imprimir_bluetooth_buscando))
            // Back and outside touches are disabled, so the negative button, which cancels the
            // job, is the user's way out.
            progressDialog.setCanceledOnTouchOutside(false)
            progressDialog.setCancelable(false)
            progressDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                activity.getString(R.string.boton_cancelar),
                ::onProgressCancel)

            try {
                // A failure to show is printed, and the connection attempt still goes ahead.
                progressDialog.show()

            } catch (ignore: Exception) {
                ignore.printStackTrace()
            }

        }

        /**
         * Shows progress first, then launches tryConnect on Dispatchers.IO in a scope created just
         * for this launch; job is the handle that the cancel button uses.
         */
        fun startConnect(){
            this.showProgress()
            this.job = CoroutineScope(Dispatchers.IO).launch {
                val result = tryConnect()
                // NonCancellable lets this main-thread block run even after the job was cancelled,
                // so the socket is still closed on cancel.
                withContext(NonCancellable + Dispatchers.Main){
                    // A cancelled search only releases its socket: a failure result would make the
                    // handler forget the stored printer.
                    if (job?.isCancelled == true) {
                        try { socket?.close() } catch (ignore: IOException) { ignore.printStackTrace() }
                    } else {
                        notifyResult(result)
                    }
                }
            }
        }

        /**
         * Runs on the main thread from startConnect: dismisses progress, closes a connected socket
         * and posts the outcome to the handler.
         */
        fun notifyResult(result: Boolean){
            // Se impide el cierre por fallo que podria suceder si el usuario cierra el dialogo de progreso
            if (progressDialog.isShowing)
                try {
                    progressDialog.dismiss()
                } catch (ignore: Exception) {
                    ignore.printStackTrace()
                }

            // The socket is closed once connected, so the handler receives the outcome and the
            // device, not an open connection.
            if (socket != null && socket!!.isConnected)
                try {
                    socket!!.close()
                } catch (ignore: IOException) {
                    ignore.printStackTrace()
                }

            val m = Message()
            val returnBundle = Bundle()
            // Success posts 2901 with the device under "btdevice"; failure posts 2092 with null
            // there.
            if (result) {
                returnBundle.putInt("result", 2901)
                returnBundle.putParcelable("btdevice", device)
            } else {
                returnBundle.putInt("result", 2092)
                returnBundle.putParcelable("btdevice", null)
            }
            m.data = returnBundle
            handler.sendMessage(m)
        }

    }

    /**
     * An empty mac opens the picker; a non-empty one connects directly when a matching bonded
     * device exists. Early failures are posted synchronously: 2095 when Android 12+ lacks the
     * connect permission, 2094 when there is no adapter or it is off. When nothing is bonded, a
     * dialog is shown and nothing is posted.
     */
    fun connectToDevice(mac: String, handler: Handler) {

        val ctx = activity.applicationContext

        val appSettings = AppSettings.getInstance(ctx)

        // Para Android 12 debemos verificar el permiso de conexión antes del intento de acceso a Bluetooth
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !PermissionHelper.hasBluetoothConnectPermission(ctx)) {
            val m = android.os.Message()
            val returnBundle = Bundle()
            returnBundle.putInt("result", 2095)
            returnBundle.putParcelable("btdevice", null)
            m.data = returnBundle
            handler.sendMessage(m)
        } else {

            // getDefaultAdapter returns null on hardware without Bluetooth; that case and a
            // disabled adapter share the branch below.
            val btAdapter = BluetoothAdapter.getDefaultAdapter()

            if (btAdapter == null || !btAdapter.isEnabled) {
                // El bluetooth no esta activo
                val m = Message()
                val returnBundle = Bundle()
                returnBundle.putInt("result", 2094)
                returnBundle.putParcelable("btdevice", null)
                m.data = returnBundle
                handler.sendMessage(m)

            } else {

                val bondedDevices = btAdapter.bondedDevices
                val bondedDevicesSize = bondedDevices.size

                if (bondedDevicesSize > 0) {

                    if (!mac.isEmpty()) {
                        var device: BluetoothDevice? = null
                        for (d in bondedDevices) {
                            // The address must match the stored string exactly, and the device
                            // must also report class 0x680.
                            if (d.bluetoothClass.deviceClass == 0x680 && d.address == mac) {
                                device = d
                                break
                            }
                        }
                        if (device != null) {
                            BluetoothConnectTask(handler, activity, device).startConnect()
                        } else {
                            // The stored MAC matches no bonded class-0x680 device, so it is
                            // cleared and the picker is reached by re-entering with an empty mac,
                            // a path that does not recurse again.
                            appSettings.printerMac = ""
                            appSettings.resetPreferences()

                            Toast.makeText(ctx, ctx.getString(R.string.toast_error_bluetooth_dispositivo), Toast.LENGTH_SHORT).show()
                            connectToDevice("", handler)
                        }

                    } else {

                        // Both lists are filled in the same loop, so the index from an item click
                        // selects the matching device in devicesPrint. If devices are bonded but
                        // none has class 0x680, the dialog opens with no items.
                        val devicesPrint = ArrayList<BluetoothDevice>()
                        val devicesPrintInfo = ArrayList<CharSequence>()
                        for (d in bondedDevices) {
                            if (d.bluetoothClass.deviceClass == 0x680) {
                                devicesPrintInfo.add(d.name + "\n" + d.address)
                                devicesPrint.add(d)
                            }
                        }


                        val devicesDesc = devicesPrintInfo
                            .toTypedArray<CharSequence>() // ArrayList<> to Array<>

                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle(ctx.getString(R.string.dialog_imprimir_bluetooth_seleccionar_titulo))
                        builder.setItems(devicesDesc
                        ) { dialog, which ->

                            val selectedDevice = devicesPrint[which]

                            // The choice is stored before connecting; re-entering with that
                            // address takes the direct-connect branch, because the device has just
                            // been matched by class.
                            appSettings.printerMac = selectedDevice.address
                            appSettings.resetPreferences()

                            connectToDevice(selectedDevice.address, handler)
                        }
                        // Cancel only closes the picker; no message reaches the handler.
                        builder.setNegativeButton(ctx.getString(R.string.boton_cancelar)) { dialog, which ->
                            return@setNegativeButton
                        }
                        val dialog = builder.create()
                        dialog.setCanceledOnTouchOutside(false)
                        try {
                            dialog.show()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }

                } else {
                    // The positive button opens the system Bluetooth settings so that a device can
                    // be paired; no result is posted on this path.
                    val p = MessageDialog.newInstance(
                        activity.getString(R.string.dialog_imprimir_bluetooth_sin_dispositivos_titulo),
                        activity.getString(R.string.dialog_imprimir_bluetooth_sin_dispositivos_mensaje),
                        "Ajustes Bluetooth",
                        activity.getString(R.string.boton_cancelar),
                        null,
                        Bundle(),
                        "dialog_bluetooth_sin_dispositivos"
                    )
                    p.setListener(object : MessageDialog.ButtonListener {

                        override fun onPositive(dialogKey: String, bundle: Bundle) {
                            activity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                        }

                        override fun onNegative(dialogKey: String, bundle: Bundle) {
                            p.dismiss()
                        }

                        override fun onNeutral(dialogKey: String, bundle: Bundle) {

                        }
                    })
                    try {
                        p.show(activity.supportFragmentManager,"dialog_bluetooth_sin_dispositivos")
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // If the fragment cannot be shown, the same message is shown as a long
                        // toast instead.
                        try {
                            Toast.makeText(
                                ctx, ctx.getString(R.string.dialog_imprimir_bluetooth_sin_dispositivos_mensaje),
                                Toast.LENGTH_LONG
                            ).show()
                        } catch (e1: Exception) {
                            e1.printStackTrace()
                        }

                    }

                }
            }
        }
    }

}
