/*
 * Builds a PDF report on the IO dispatcher. It validates the request, indexes records by date, and
 * has PdfReportWriter draw them into a PdfDocument. It then writes the document to an exports
 * folder in the cache directory and reopens the file with PdfRenderer to confirm it has pages. Any
 * failure, including a failed require or check, comes back as a failed Result.
 */
package com.miberex.app.pdf

import android.content.Context
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.miberex.app.data.DayRecord
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PdfExporter(private val context: Context) {

    suspend fun generate(request: PdfExportRequest, records: List<DayRecord>): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            require(!request.to.isBefore(request.from)) { "Choose an end date on or after the start date." }
            require(request.includedPrayers.isNotEmpty()) { "Choose at least one prayer." }
            val exportDirectory = File(context.cacheDir, "exports").apply { mkdirs() }
            val output = File(exportDirectory, "salahnote-${request.from}-${request.to}.pdf")
            // Deletes any earlier export for the same range, because the file name depends only on
            // the two dates.
            output.delete()
            // If two records share a date, the later one in the list wins.
            val byDate = records.associateBy(DayRecord::date)
            val document = PdfDocument()
            try {
                PdfReportWriter(document, request, byDate).write()
                output.outputStream().use { stream -> document.writeTo(stream) }
            } finally {
                document.close()
            }
            // Validate the finished file, not just the in-memory object.
            ParcelFileDescriptor.open(output, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                PdfRenderer(descriptor).use { renderer ->
                    check(renderer.pageCount > 0) { "PDF has no pages." }
                }
            }
            output
        }
    }
}
