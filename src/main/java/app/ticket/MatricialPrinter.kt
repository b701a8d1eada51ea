package app.ticket

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.log.LogReporter
import es.brasalor.mobile.R
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class MatricialPrinter {
    companion object {

        /**
         * Rellena un texto de acuerdo al ancho indicado según la alineación especificada.
         *
         * @param str    El texto que se desea rellenar. Si es null, se tratará como una cadena vacía.
         * @param align  El tipo de alineación (0 = centrado, 1 = izquierda, 2 = derecha).
         * @param width  El ancho deseado para la salida.
         * @return El texto rellenado según la alineación y el ancho especificados.
         */
        fun pad(str: String?, align: Int, width: Int): String {
            // A null str becomes empty text, so pad(null, 1, 4) returns four spaces.
            var text = str ?: "" // Si str es null, se convierte en una cadena vacía.

            // 1. Truncar el texto si excede el ancho permitido.
            //    Esto asegura que nunca se exceda el ancho de impresión.
            if (text.length > width) {
                // A width below zero makes this substring call throw, so callers must pass a width
                // of at least zero.
                text = text.substring(0, width)
            }

            // Calcular cuántos espacios se deben agregar para llegar al ancho deseado.
            val remainingSpaces = width - text.length

            // 2. Aplicar la alineación deseada.
            when (align) {
                // With remainingSpaces odd, the extra space goes on the right: pad("abc", 0, 8)
                // has 5 spare spaces, 2 on the left and 3 on the right, giving "  abc   ".
                0 -> {
                    // Calcular espacios a cada lado:
                    // leftSpaces es la mitad del total de espacios.
                    val leftSpaces = remainingSpaces / 2
                    // rightSpaces es el resto (por si remainingSpaces es impar).
                    val rightSpaces = remainingSpaces - leftSpaces

                    // Usar StringBuilder para construir la cadena final.
                    val sbCenter = StringBuilder(text)
                    // Agregar espacios al inicio (izquierda)
                    repeat(leftSpaces) { sbCenter.insert(0, " ") }
                    // Agregar espacios al final (derecha)
                    repeat(rightSpaces) { sbCenter.append(" ") }
                    text = sbCenter.toString()
                }
                1 -> {
                    // Para alineación izquierda, rellenar espacios en la derecha.
                    val sbLeft = StringBuilder(text)
                    repeat(remainingSpaces) { sbLeft.append(" ") }
                    text = sbLeft.toString()
                }
                2 -> {
                    // Para alineación derecha, agregar espacios en la izquierda.
                    val sbRight = StringBuilder(text)
                    repeat(remainingSpaces) { sbRight.insert(0, " ") }
                    text = sbRight.toString()
                }
            }

            // An align value other than 0, 1 or 2 returns the text truncated but not padded.
            return text
        }
    }


    /**
     * Tarea de impresión
     * @property activity Activity. Actividad
     * @property device BluetoothDevice. Bluetooth dispovitivo
     * @property text String. Texto a imprimir
     * @property handler Handler. Gestor de eventos
     * @property job Job. Trabajo de ejecución
     * @property progressDialog ProgressDialog. Dialogo de progreso
     * @constructor
     */
    class PrintTask(private val activity: Activity, private val device: BluetoothDevice, texto: String, private val handler: Handler
    ) {
        private val text:String = texto

        private var job: Job? = null
        /**
         * This placeholder is replaced by a new dialog each time showProgress runs.
         */
        private var progressDialog = ProgressDialog(activity)

        /**
         * Cancel job
         * @param di DialogInterface
         * @param i Int
         */
        private fun cancelJob(di: DialogInterface, i: Int) {
            // This only cancels the coroutine. The send loops check isActive before each line, so
            // a line already being written still finishes.
            job?.cancel() // Detener el trabajo
        }

        /**
         * Perform an actual job
         * @return Boolean
         */
        // Función doInBackground equivalente
        suspend fun doInBackground(): Boolean {
            var btSocket: BluetoothSocket? = null
            var outputStream: OutputStream? = null

            // Comprobar el permiso en tiempo de ejecución
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // A partir de Android 12
                // From Android 12, the socket calls below need BLUETOOTH_CONNECT, so without it
                // the task ends with a failed result before touching the device.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    return false // Finaliza si no hay permiso
                }
            }

            try {
                // Asegúrate de que la lista no sea nula o vacía
                val uuids = device.uuids

                // Asegúrate de que la lista no sea nula o vacía y de que tengas al menos un UUID
                if (uuids == null || uuids.isEmpty()) {
                    // La lista de UUIDs no está disponible o está vacía
                    return false
                }

                // Obtén el primer UUID
                val parcelUuid = uuids[0]

                // Asegúrate de que el UUID no sea nulo
                if (parcelUuid == null || parcelUuid.uuid == null) {
                    // El UUID obtenido es nulo
                    return false
                }

                // Ahora puedes usar parcelUuid.uuid para crear el socket
                btSocket = device.createRfcommSocketToServiceRecord(uuids[0].uuid)
                // connect() blocks until the link is made or fails, so this method must stay off
                // the main thread; execute runs it on Dispatchers.IO.
                btSocket.connect()

                // Show
                withContext(Dispatchers.Main) { setProgressMessage(getActivity().getString(R.string.dialog_imprimir_bluetooth_iniciate)) }

                outputStream = btSocket.outputStream

                //Leer los divisores
                val textLines = text.split("\n").toTypedArray()

                // Enviar el mensaje de iniciar impresión
                withContext(Dispatchers.Main) { setProgressMessage(getActivity().getString(R.string.dialog_imprimir_bluetooth_startdoc_msg)) }

                var print: String
                val printables = ArrayList<String>()
                var builder = StringBuilder()

                // Procesar todas las líneas divisoras
                for (aTextLine in textLines) {
                    // job is only set by execute, so calling this method any other way throws
                    // here.
                    if (!job!!.isActive) {// Chequear si se ha cancelado el job
                        break
                    } // if

                    // Si la línea está vacía
                    if (aTextLine.isEmpty()) {
                        // Si es una línea vacía sólo la añado
                        builder.append(System.getProperty("line.separator"))
                        // Empty lines collect in builder and are sent as one chunk before the next
                        // non-empty line. "A\n\nB" becomes "A⏎", "⏎", "B⏎". Empty lines after the
                        // last non-empty line are never added to printables.
                        continue
                    } // if

                    // Añadir la linea a imprimir
                    if (builder.isNotEmpty()) {
                        printables.add(builder.toString())
                    } // if
                    printables.add(aTextLine + System.getProperty("line.separator"))
                    builder = StringBuilder()

                } // for

                // Imprimir cada una de las líneas
                for (aPrintable in printables) {
                    if (!job!!.isActive) {// Chequear si se ha cancelado el job
                        break
                    }

                    // Mostrar por la consola
                    print = aPrintable
                    LogReporter.logInfo("PrintMatricialTools", aPrintable)

                    // Imprimir
                    outputStream.write(print.toByteArray())
                    // This pause spaces lines sent to the printer. delay is also cancellable, so a
                    // cancel takes effect during the wait.
                    delay(500) // Pausa entre líneas
                }

                // Cerrar los sockets
                outputStream.close()
                btSocket.close()

                // Show
                withContext(Dispatchers.Main) { setProgressMessage(getActivity().getString(R.string.dialog_imprimir_bluetooth_complete_msg)) }

                return true
            } catch (e: IOException) {
                e.printStackTrace()

                try {
                    // Only IOException is handled here. The stream is closed before the socket,
                    // and the socket is closed whether or not it connected.
                    outputStream?.close()
                    if (btSocket != null) {
                        btSocket.close()
                    } // if
                } catch (ex: Exception) {
                    ex.printStackTrace()
                } // try

                return false
            } catch (e: CancellationException) {
                try {
                    outputStream?.close()
                    btSocket?.close()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                } // try
                throw e
            } // try
        } // doInBackground

        /**
         * Execute job
         */
        fun execute() {
            showProgress()
            job = CoroutineScope(Dispatchers.IO).launch {
                var result = false
                try {
                    result = doInBackground()
                } finally {
                    // Dialog updates and the handler message are done on the main thread.
                    withContext(NonCancellable + Dispatchers.Main) {
                        showResult(result) // Mostrar el resultado en el hilo principal
                    }
                }
            }
        }

        /**
         * Obtiene la activity que inció el proceso
         * @return Activity
         */
        fun getActivity(): Activity {
            return this.activity
        }

        /**
         * Mostrar el resultado
         * @param result Boolean
         */
        // Función onPostExecute equivalente
        fun showResult(result: Boolean) {
            // Cerrar el dialog de progreso
            if (progressDialog.isShowing) {
                try {
                    progressDialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                } // if
            } // if

            // Send result
            val message = Message()
            val bundle = Bundle()
            bundle.putString("message", "")
            // error and success are always opposites, and message is always empty.
            bundle.putBoolean("error", !result)
            bundle.putBoolean("success", result)
            message.data = bundle
            handler.sendMessage(message)
        }

        fun showProgress() {
            progressDialog = ProgressDialog(activity)
            progressDialog.setTitle(activity.getString(R.string.dialog_imprimir_bluetooth_titulo))
            progressDialog.setMessage(activity.getString(R.string.dialog_imprimir_bluetooth_iniciate))
            progressDialog.isIndeterminate = false
            // The dialog cannot be dismissed by back or an outside tap. Only the cancel button
            // stops the job.
            progressDialog.setCancelable(false)
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.boton_cancelar)
            ) { di, i -> this.cancelJob(di, i) }

            try {
                // Mostrar el dialog de progreso
                progressDialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
            } // try
        }

        /**
         * Set a progress task
         * @param progress String Show message from act
         */
        fun setProgressMessage(progress: String) {
            progressDialog.setMessage(progress) // show message from act
        }
    }
}
