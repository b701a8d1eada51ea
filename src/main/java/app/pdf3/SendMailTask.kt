/*
 * Sends an email with attached files through a server endpoint rather than from the device. The
 * caller builds the task and calls execute, which runs doInBackground on the IO dispatcher.
 * doInBackground gathers the mail settings and recipients into request parameters, checks the
 * server connection, uploads the parameters and files in one request, and then optionally deletes
 * the files. The resulting SendResult is passed on the main thread to deliverResult, which hands
 * the code and error to the caller's Handler.
 */
package app.pdf3

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import app.connection.ServerConnector
import app.http.HttpConnection
import app.http.RequestParam
import app.log.LogReporter
import app.prefs.AppSettings
import auth.AuthFunctions
import es.brasalor.mobile.R
import org.json.JSONArray
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SendMailTask(val context: Context,
                   private val manejador: Handler,
                   private val mailOrigen: String,
                   private val mailDestinos: Array<String>,
                   private val mailAsunto: String,
                   private val mailMensaje: String,
                   private val mailCc: Array<String>?,
                   private val fileList: List<File>,
                   private val deleteFiles: Boolean) {

    /**
     * The scope is created for each call and not kept; deliverResult is switched onto the main
     * dispatcher only after doInBackground has returned.
     */
    fun execute() {
        CoroutineScope(Dispatchers.IO).launch {
            val result = doInBackground()
            withContext(Dispatchers.Main) {
                deliverResult(result)
            }
        }
    }

    /**
     * The result keeps code 0 and an empty error unless something sets them. The code is either
     * the connector's result when it is not 1001, or the server's success field.
     */
    suspend fun doInBackground(): SendResult {
        val result = SendResult()
        val appName = context.getString(R.string.CODIGO_PROGRAMA)
        val appSettings = AppSettings.getInstance(context)
        val serverConnector = ServerConnector(context, 0)
        val serverApi = context.getString(R.string.RUTA_SERVIDOR) + context.getString(R.string.RUTA_SERVER_ENVIAR_DOCUMENTO)

        val toJson = JSONArray()
        for (to in this.mailDestinos) {
            toJson.put(to)
        }
        // mail_cc is only sent when mailCc is non-null, so an empty non-null array is still sent,
        // as the JSON text [].
        val ccJson = JSONArray()
        if (null != this.mailCc) {
            for (cc in this.mailCc) {
                ccJson.put(cc)
            }
        }

        val params = arrayListOf(
            RequestParam("cod_programa", appName),
            RequestParam("token", AuthFunctions.getAuthToken(this.context)),
            RequestParam("mail_user_name", appSettings.getCompanyName()),
            RequestParam("mail_user", appSettings.getMailUser()),
            RequestParam("mail_pass", appSettings.getMailPassword()),
            RequestParam("mail_from", this.mailOrigen),
            RequestParam("mail_to", toJson.toString())
        )
        if (null != this.mailCc) {
            params.add(RequestParam("mail_cc", ccJson.toString()))
        }
        params.add(
            RequestParam("mail_server", appSettings.getMailServer())
        )
        params.add(
            RequestParam("mail_puerto", appSettings.getMailPort().toString())
        )
        params.add(
            RequestParam("mail_auth", if (appSettings.isMailAuth()) "1" else "0")
        )
        params.add(
            RequestParam("mail_subject", this.mailAsunto)
        )
        // An empty message is replaced by a single space, so mail_body is never sent as an empty
        // value.
        var body = this.mailMensaje
        if (body.isEmpty()) {
            body = " "
        }
        params.add(RequestParam("mail_body", body))

        // A single file is named under nombre_archivo. Otherwise each existing file gets
        // file_name_i with its list index, so if the second of three files is missing, only
        // file_name_0 and file_name_2 are sent. An empty list adds no name.
        if (1 == this.fileList.size) {
            if (this.fileList[0].exists()) {
                params.add(RequestParam("nombre_archivo", this.fileList[0].name))
            }
        } else {
            for (i in this.fileList.indices) {
                if (this.fileList[i].exists()) {
                    params.add(
                        RequestParam("file_name_$i", this.fileList[i].name)
                    )
                }
            }
        }

        val serverConnectorResult: Int = serverConnector.connect()
        // Any connector result other than 1001 is stored as the code and no upload is made, but
        // the files may still be deleted below.
        if (1001 != serverConnectorResult) {
            result.code = serverConnectorResult
        } else {
            withContext(Dispatchers.Main) {
                this@SendMailTask.logMessage(this@SendMailTask.context.getString(R.string.info_enviando))
            }
            val request = HttpConnection()
            // The whole fileList is passed, including files that failed the exists checks above.
            val response = request.uploadFiles(serverApi, params, this.fileList, 10_000, 60_000, null, null)
            val jsonObject = response.result
            // With no JSON result, the status text selects a localized error message and the code
            // stays 0.
            val responseStatus = response.status
            if (null != jsonObject) {
                try {
                    // If reading success or message throws, the exception is only printed. The
                    // code keeps its current value, which is 0 when success itself could not be
                    // read.
                    result.code = jsonObject["success"].asInt
                    if (0 == result.code) {
                        result.error = jsonObject["message"].asString
                    }
                } catch (excepcion: Exception) {
                    excepcion.printStackTrace()
                }
            } else when (responseStatus) {
                "response" -> result.error = this.context.getString(R.string.toast_email_enviado_error_response)
                "connectionTimeout" -> result.error = this.context.getString(R.string.toast_email_enviado_error_connection_timeout)
                "readTimeout" -> result.error = this.context.getString(R.string.toast_email_enviado_error_read_timeout)
                else -> result.error = this.context.getString(R.string.toast_email_enviado_error_desconocido)
            }
        }
        // Deletion runs whenever deleteFiles is set, whether the send succeeded, failed, or was
        // never attempted.
        if (this.deleteFiles) {
            for (i in this.fileList.indices) {
                if (this.fileList[i].exists()) {
                    this.fileList[i].delete()
                }
            }
        }
        return result
    }

    /**
     * Packs code and error under the keys result and error in a new Message, leaving its what
     * field at 0.
     */
    fun deliverResult(result: SendResult) {
        val data = Bundle()
        data.putInt("result", result.code)
        data.putString("error", result.error)
        val message = Message()
        message.data = data
        this.manejador.sendMessage(message)
    }

    fun logMessage(msg: String) {
        LogReporter.logInfo("SendMailTask", msg)
    }

    companion object

    /**
     * code stays 0 and error stays empty unless doInBackground assigns them.
     */
    class SendResult {
        var code: Int = 0
        var error: String = ""
    }

}
