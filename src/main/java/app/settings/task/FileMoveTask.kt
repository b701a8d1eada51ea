/*
 * Moves every file in the item, document and worker folders of one storage location to the same
 * folders of another. execute runs moveFiles on the IO dispatcher and passes its boolean result to
 * sendResult on the main thread. sendResult saves the new location and resets preferences only on
 * success, then always posts the outcome to the handler. Locations are chosen by the keys
 * "interno", "externo" and "sd".
 */
package app.settings.task

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import app.prefs.AppSettings
import app.util.FileTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class FileMoveTask(private var handler: Handler, private var context: Context, private var sourcePath: String, private var destinationPath: String) {

    private val settings: AppSettings = AppSettings.getInstance(context)

    fun execute() {
        CoroutineScope(Dispatchers.IO).launch {
            val result = moveFiles()
            // Switch to the main thread to send the result
            withContext(Dispatchers.Main) {
                sendResult(result)
            }
        }
    }

    /**
     * Returns true when there is nothing to move; otherwise true only when every copy attempted
     * succeeded.
     */
    suspend fun moveFiles(): Boolean {
        // Stays false when either key is not one of the three known values or any folder path is
        // null, so those cases report failure.
        var result: Boolean = false
        var source: String? = null
        var destination: String? = null
        var sourceDocuments: String? = null
        var destinationDocuments: String? = null
        var sourceOCR: String? = null
        var destinationOCR: String? = null

        // Get data paths
        val dataInterno = FileTools.getItemsDirForStorage(context, "interno")
        val dataExterno = FileTools.getItemsDirForStorage(context, "externo")
        val dataSd = FileTools.getItemsDirForStorage(context, "sd")
        val documentsInterno = FileTools.getDocumentsDirForStorage(context, "interno")
        val documentsExterno = FileTools.getDocumentsDirForStorage(context, "externo")
        val documentsSd = FileTools.getDocumentsDirForStorage(context, "sd")
        val ocrInterno = FileTools.getWorkerDirForStorage(context, "interno")
        val ocrExterno = FileTools.getWorkerDirForStorage(context, "externo")
        val ocrSd = FileTools.getWorkerDirForStorage(context, "sd")

        when (sourcePath) {
            "interno" -> {
                source = dataInterno
                sourceDocuments = documentsInterno
                sourceOCR = ocrInterno
            }
            "externo" -> {
                source = dataExterno
                sourceDocuments = documentsExterno
                sourceOCR = ocrExterno
            }
            "sd" -> {
                source = dataSd
                sourceDocuments = documentsSd
                sourceOCR = ocrSd
            }
        }

        when (destinationPath) {
            "interno" -> {
                destination = dataInterno
                destinationDocuments = documentsInterno
                destinationOCR = ocrInterno
            }
            "externo" -> {
                destination = dataExterno
                destinationDocuments = documentsExterno
                destinationOCR = ocrExterno
            }
            "sd" -> {
                destination = dataSd
                destinationDocuments = documentsSd
                destinationOCR = ocrSd
            }
        }

        // Move files only when every source and destination path is known
        if (source != null && destination != null && sourceDocuments != null && destinationDocuments != null && sourceOCR != null && destinationOCR != null) {
            val src = File(source)
            val dest = File(destination)
            val srcDocuments = File(sourceDocuments)
            val destDocuments = File(destinationDocuments)
            val srcOCR = File(sourceOCR)
            val destOCR = File(destinationOCR)

            // sourceFiles and destFiles are parallel lists: each folder block appends its files
            // and their target paths in the same order, so index i in both lists names one move.
            val sourceFiles = ArrayList<File>() // Holds all files to move
            val destFiles = ArrayList<String>() // Holds destination paths

            // Check if images folder exists in source
            if (src.isDirectory() && src.exists()) {
                val docs = FileTools.listFilesOnly(src)
                sourceFiles.addAll(docs)
                // At this point sourceFiles holds only the item folder's files, so this loop
                // matches the per-folder loops below.
                for (file in sourceFiles) {
                    // The target path is the folder path followed directly by the file name, so
                    // the folder path must end with a separator for the file to land inside that
                    // folder.
                    destFiles.add(destination + file.name)
                }
                // Create destination if not exists
                if (dest.isDirectory == false) {
                    // A destination folder is created only when its source folder exists, so
                    // folders with nothing to move are left alone.
                    dest.mkdirs()
                }
            }

            // Check if documents folder exists in source
            if (srcDocuments.isDirectory() && srcDocuments.exists()) {
                val docs = FileTools.listFilesOnly(srcDocuments)
                sourceFiles.addAll(docs)
                for (file in docs) {
                    destFiles.add(destinationDocuments + file.name)
                }
                // Create destination if not exists
                if (destDocuments.isDirectory == false) {
                    destDocuments.mkdirs()
                }
            }

            // Check if OCR folder exists in source
            if (srcOCR.isDirectory() && srcOCR.exists()) {
                val docs = FileTools.listFilesOnly(srcOCR)
                sourceFiles.addAll(docs)
                for (file in docs) {
                    destFiles.add(destinationOCR + file.name)
                }
                // Create destination if not exists
                if (destOCR.isDirectory == false) {
                    destOCR.mkdirs()
                }
            }

            // If the source folders are missing or empty, the move counts as a success, so the
            // location setting still switches.
            if (sourceFiles.size == 0) {
                // There isn't any file to move
                result = true
            } else {
                // Move files
                var allCopied = true
                // Example: items hold a and b, documents hold c. If copying b fails, a and c are
                // still copied and deleted, b stays in the source, and the method returns false.
                for (i in sourceFiles.indices) {
                    val file = sourceFiles.get(i)
                    val destFile = File(destFiles.get(i))
                    // A source file is deleted only after its copy succeeds, so a failed file
                    // stays where it was.
                    result = FileTools.copyFile(file, destFile)
                    if (result) {
                        // Delete source file if copied successfully
                        file.delete()
                    } else {
                        allCopied = false
                    }
                }
                // result is overwritten on every iteration, so allCopied carries the overall
                // answer.
                result = allCopied
            }
        }
        return result
    }

    fun sendResult(result: Boolean) {
        // After a failure the saved location keeps its old value, and files that were already
        // moved stay at the destination.
        if (result) {
            // Save new image location
            settings.imageLocation = destinationPath
            // Reset preferences
            settings.resetPreferences()
        }

        val bundle = Bundle()
        // The msg_type tag and new_path are sent for both success and failure.
        bundle.putString("msg_type", "result")
        bundle.putBoolean("result", result)
        bundle.putString("new_path", destinationPath)

        val message = Message()
        message.data = bundle
        handler.sendMessage(message)
    }
}
