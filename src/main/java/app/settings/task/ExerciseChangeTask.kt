/*
 * Changes the selected fiscal year in the background and reports the outcome through a Handler.
 * execute runs buildResultBundle on the IO dispatcher, which writes the settings, resets
 * preferences and restores document counters. It then posts the bundle from the main thread with
 * sendResult. The receiver gets the old and new year and the restore result under fixed keys.
 */
package app.settings.task

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import app.prefs.AppSettings
import es.brasalor.mobile.service.sync.RestoreFunctions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExerciseChangeTask(private var handler: Handler, private var context: Context, private var oldExercise: Int, private var newExercise: Int) {

    private val settings: AppSettings = AppSettings.getInstance(context)

    fun execute() {
        // The scope is created here and is not kept, so the caller has no handle to cancel the
        // work after it starts.
        CoroutineScope(Dispatchers.IO).launch {
            val resultBundle = buildResultBundle()
            // Switch to the main thread to send the result
            withContext(Dispatchers.Main) {
                sendResult(resultBundle)
            }
        }
    }

    /**
     * Blocking work; when called from execute it runs on the IO thread. Settings are written and
     * preferences reset before the counters are restored.
     */
    fun buildResultBundle(): Bundle {
        // Set settings
        settings.defaultFiscalYear = newExercise
        settings.isShowFiscalYearChangeMessage = true
        // Reset preferences
        settings.resetPreferences()

        // Restore document counters
        var result = RestoreFunctions.getInstance().restoreContadoresDocumentos(context)

        // Build result bundle
        val bundle = Bundle()
        bundle.putInt("ejercicio_actual", oldExercise)
        bundle.putInt("ejercicio_nuevo", newExercise)
        // The integer returned by the restore call is passed on unchanged; the handler has to
        // interpret it.
        bundle.putInt("resultado", result)

        return bundle
    }

    fun sendResult(bundle: Bundle) {
        // A new Message has what set to 0, so the receiver can tell results apart only by their
        // bundle keys.
        val message = Message()
        message.data = bundle
        handler.sendMessage(message)
    }
}
