/*
 * Logs the user out on the IO dispatcher and posts the outcome to a Handler from the main thread.
 * buildResultBundle sets "resultado" to one of three values, and sendResult delivers that bundle.
 */
package app.settings.task

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import app.http.NetworkUtils
import auth.AuthFunctions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LogoutTask(private var handler: Handler, private var context: Context) {

    fun execute() {
        CoroutineScope(Dispatchers.IO).launch {
            val resultBundle = buildResultBundle()
            // Switch to the main thread to send the result
            withContext(Dispatchers.Main) {
                sendResult(resultBundle)
            }
        }
    }

    fun buildResultBundle(): Bundle {
        val bundle = Bundle()
        // Connectivity is checked first; with no connection, logout is not tried and "conexion" is
        // reported.
        if (NetworkUtils.isConnected(context)) {
            // "ok" or "fail" follows the boolean returned by the logout call.
            if (AuthFunctions.logout(context, true)) {
                bundle.putString("resultado", "ok")
            } else {
                bundle.putString("resultado", "fail")
            }
        } else {
            bundle.putString("resultado", "conexion")
        }
        return bundle
    }

    fun sendResult(bundle: Bundle) {
        // Only the bundle carries the outcome; the message's what stays 0.
        val message = Message()
        message.data = bundle
        handler.sendMessage(message)
    }
}
