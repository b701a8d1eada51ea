/*
 * Fetches an article image off the main thread and reports its path to a Handler. execute runs
 * downloadImage on an IO coroutine, then switches to the main dispatcher so that sendPath wraps
 * the result in a Bundle message.
 */
package app.catalog.task

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import es.brasalor.mobile.service.sync.SyncFunctions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageDownloadTask(private var handler: Handler, private var context: Context, private var pageIndex: Int,
                        private var imagePath: String?, private var skipCheck: Boolean) {

    fun downloadImage(): String? {
        var resultado = SyncFunctions.downloadArticleImage(pageIndex, imagePath, skipCheck, context)
        // A timeout marker string is turned into null, so receivers see a single failure value.
        if (resultado != null && resultado == "##TIMEOUT##") resultado = null
        return resultado
    }

    fun execute() {
        CoroutineScope(Dispatchers.IO).launch {

            val resultado = downloadImage()

            withContext(Dispatchers.Main) {
                sendPath(resultado)
            }
        }
    }

    fun sendPath(resultado: String?) {
        val message = Message()
        val bundle = Bundle()
        // Receivers read the path under the key "ruta", and the value may be null.
        bundle.putString("ruta", resultado)
        message.data = bundle
        handler.sendMessage(message)
    }
}
