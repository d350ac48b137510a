/*
 * Writes text or bytes into a "shared" folder of the app cache on the IO dispatcher, turns that
 * file into a content URI through the FileProvider authority built from the package name, then
 * opens the system share chooser. Both public methods follow the same path: write, get the URI,
 * start the chooser.
 */
package com.norlelin.camino.data.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Écrit un fichier dans un dossier de cache partagé puis le confie au sélecteur de partage
 * système via un [FileProvider], afin qu'une autre application puisse le lire.
 */
class FileSharer(private val context: Context) {

    suspend fun shareText(
        fileName: String,
        content: String,
        mimeType: String,
        chooserTitle: String,
    ) {
        // Only the file write and the URI lookup run on IO; the chooser is started after
        // withContext returns, on the caller's dispatcher.
        val uri = withContext(Dispatchers.IO) {
            // A file with the same name is overwritten, so repeated shares reuse one name.
            val file = File(sharedDirectory(), fileName).apply { writeText(content) }
            uriFor(file)
        }
        startChooser(uri, mimeType, chooserTitle)
    }

    suspend fun shareBytes(
        fileName: String,
        bytes: ByteArray,
        mimeType: String,
        chooserTitle: String,
    ) {
        val uri = withContext(Dispatchers.IO) {
            val file = File(sharedDirectory(), fileName).apply { writeBytes(bytes) }
            uriFor(file)
        }
        startChooser(uri, mimeType, chooserTitle)
    }

    private fun startChooser(uri: Uri, mimeType: String, chooserTitle: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the receiving app open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK is added so startActivity also works when the context is not an Activity.
        context.startActivity(
            Intent.createChooser(intent, chooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * mkdirs runs on every call, so the folder is recreated if the cache was cleared.
     */
    private fun sharedDirectory(): File = File(context.cacheDir, "shared").apply { mkdirs() }

    private fun uriFor(file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}
