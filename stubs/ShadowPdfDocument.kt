// Stand-in for Android's native PDF writer under Robolectric, which has none: a Robolectric shadow
// of android.graphics.pdf.PdfDocument whose pages hand out a plain recording Canvas; the recorded
// drawText and drawLine calls are written as real PDF pages by Apache PDFBox. Test-only.
package com.miberex.app.stubs

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val document = PDDocument()
    private val regular = PDType1Font(Standard14Fonts.FontName.HELVETICA)
    private val bold = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)

    /** Keeps the draw calls that the report makes on a page. */
    class PageCanvas(val info: PdfDocument.PageInfo) : Canvas() {
        val calls = mutableListOf<(PDPageContentStream, ShadowPdfDocument) -> Unit>()
        private val height = info.pageHeight.toFloat()

        // Only drawText and drawLine are recorded, so other drawing such as rectangles or bitmaps
        // leaves no trace. Text is always Helvetica, and the paint's alignment is ignored;
        // Android's PdfDocument renders every Canvas call as drawn.
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            val size = paint.textSize
            val isBold = paint.typeface?.isBold == true
            val color = paint.color
            calls += { stream, owner ->
                val font = if (isBold) owner.bold else owner.regular
                stream.beginText()
                stream.setFont(font, size)
                stream.setNonStrokingColor(java.awt.Color(color))
                stream.newLineAtOffset(x, height - y)
                // Helvetica covers WinAnsi only; any other character is written as '?'.
                stream.showText(text.map { if (runCatching { font.encode(it.toString()) }.isSuccess) it else '?' }.joinToString(""))
                stream.endText()
            }
        }

        override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
            val width = paint.strokeWidth
            val color = paint.color
            calls += { stream, _ ->
                stream.setLineWidth(width)
                stream.setStrokingColor(java.awt.Color(color))
                stream.moveTo(startX, height - startY)
                stream.lineTo(stopX, height - stopY)
                stream.stroke()
            }
        }
    }

    /**
     * Unlike Android's PdfDocument, which throws IllegalStateException in these cases, nothing
     * here checks that the previous page was finished or that the document is still open.
     */
    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page = ReflectionHelpers.callConstructor(
        PdfDocument.Page::class.java,
        ClassParameter.from(Canvas::class.java, PageCanvas(info)),
        ClassParameter.from(PdfDocument.PageInfo::class.java, info),
    )

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        val canvas = page.canvas as PageCanvas
        val pdfPage = PDPage(PDRectangle(canvas.info.pageWidth.toFloat(), canvas.info.pageHeight.toFloat()))
        document.addPage(pdfPage)
        PDPageContentStream(document, pdfPage).use { stream -> canvas.calls.forEach { it(stream, this) } }
    }

    @Implementation
    fun writeTo(out: OutputStream) = document.save(out)

    @Implementation
    fun close() = document.close()
}
