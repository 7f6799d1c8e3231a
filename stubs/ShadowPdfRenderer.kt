// Stand-in for Android's native PDF reader under Robolectric, which has none: a Robolectric shadow
// of android.graphics.pdf.PdfRenderer that opens the descriptor's file with Apache PDFBox and
// counts its pages. Test-only.
package com.miberex.app.stubs

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    private lateinit var document: PDDocument

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // Reads through the descriptor without closing it: its owner closes it.
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    fun getPageCount(): Int = document.numberOfPages

    @Implementation
    fun close() = document.close()
}
