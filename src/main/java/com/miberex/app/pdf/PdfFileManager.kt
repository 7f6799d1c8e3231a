/*
 * Copies an exported file to a content Uri on the IO dispatcher, reporting failure as a failed
 * Result.
 */
package com.miberex.app.pdf

import android.content.ContentResolver
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PdfFileManager(private val resolver: ContentResolver) {

    suspend fun save(source: File, destination: Uri): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching<Unit> {
            // The resolver may return a null stream, and checkNotNull turns that into a failed
            // Result rather than a crash.
            resolver.openOutputStream(destination).use { output ->
                checkNotNull(output) { "Unable to open the selected file" }
                source.inputStream().use { input -> input.copyTo(output) }
            }
        }
    }
}
