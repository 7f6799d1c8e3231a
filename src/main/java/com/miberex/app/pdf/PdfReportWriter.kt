/*
 * Renders a prayer report for an inclusive date range into a PdfDocument, one page at a time.
 * write() opens the first page, draws the header and summary, then one block per day from
 * request.from to request.to, then per-prayer totals, and finally closes the last page. All
 * drawing goes through text, divider and space, which share the vertical cursor y. Each of them
 * calls ensure first, which starts a new page when the block would pass contentBottom. newPage
 * closes the previous page before opening the next, so only one page is ever open.
 */
package com.miberex.app.pdf

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.miberex.app.data.DayRecord
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

internal class PdfReportWriter(
    private val document: PdfDocument,
    private val request: PdfExportRequest,
    private val records: Map<LocalDate, DayRecord>
) {
    private val pageWidth = 595
    private val pageHeight = 842
    private val margin = 48f
    /**
     * 595 minus two 48-point margins gives 499 points, the widest line wrap allows.
     */
    private val contentWidth = pageWidth - margin * 2
    /**
     * 842 - 52 = 790, which keeps content above the page-number footer drawn at 818.
     */
    private val contentBottom = pageHeight - 52f

    /**
     * page and canvas are null after finishPage and set again by newPage; y is the baseline for
     * the next text line.
     */
    private var pageNumber = 0
    private var page: PdfDocument.Page? = null
    private var canvas: Canvas? = null
    private var y = 0f

    private val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(20, 93, 83)
        textSize = 22f
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    }
    private val heading = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(25, 32, 29)
        textSize = 14f
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    }
    private val body = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(36, 45, 40)
        textSize = 10.5f
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
    }
    private val muted = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(89, 101, 94)
        textSize = 9.5f
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
    }

    fun write() {
        newPage()
        text("SALAHNOTE", title, gapAfter = 4f)
        text(request.title, heading, gapAfter = 5f)
        text(request.profileName, muted, gapAfter = 16f)
        text("Period: ${request.from.format(fullDate)} - ${request.to.format(fullDate)}", body, gapAfter = 3f)
        text("Generated: ${LocalDate.now().format(fullDate)}", muted, gapAfter = 16f)
        divider()
        summary()
        var date = request.from
        // The range is inclusive; if from is after to, no day blocks are drawn.
        while (!date.isAfter(request.to)) {
            day(date, records[date])
            date = date.plusDays(1)
        }
        prayerTotals()
        finishPage()
    }

    private fun summary() {
        val days = daysInRange()
        // Only included prayers count, and a date with no record adds zero.
        val completed = days.sumOf { date -> request.includedPrayers.count { it in records[date]?.completed.orEmpty() } }
        val missed = days.sumOf { date -> request.includedPrayers.count { it in records[date]?.missed.orEmpty() } }
        // For example, 7 days with 5 included prayers give a total of 35.
        val total = days.size * request.includedPrayers.size
        heading("Summary")
        text("Days included: ${days.size}", body)
        text("Prayers completed: $completed / $total", body)
        if (missed > 0) text("Marked missed: $missed", body)
        // The zero check covers an empty range or no included prayers; 28 of 35 gives 80.0.
        val percent = if (total == 0) 0.0 else completed * 100.0 / total
        // Locale.US keeps a dot as the decimal separator whatever the device locale.
        text("Completion: ${"%.1f".format(Locale.US, percent)}%", body, gapAfter = 14f)
    }

    private fun day(date: LocalDate, record: DayRecord?) {
        divider()
        heading(date.format(fullDate))
        // Prayers are listed in enum declaration order, not in request order.
        request.includedPrayers.sortedBy { it.ordinal }.forEach { prayer ->
            val state = when {
                // Completed is tested first, so a prayer in both sets shows as Completed.
                record?.completed?.contains(prayer) == true -> "Completed"
                record?.missed?.contains(prayer) == true -> "Missed"
                else -> "Not recorded"
            }
            text("${prayer.label}    $state", body)
            if (request.includeNotes) {
                val note = record?.noteFor(prayer)
                if (!note.isNullOrBlank()) wrapped("Note: $note", muted, gapAfter = 11f)
            }
        }
        // A null record makes isNullOrBlank true, so nothing is drawn.
        if (request.includeNotes && !record?.dailyNote.isNullOrBlank()) {
            text("Daily note", body)
            wrapped(record?.dailyNote.orEmpty(), muted, gapAfter = 11f)
        }
        if (request.includeNotes && !record?.tags.isNullOrEmpty()) {
            text("Tags: ${record?.tags?.joinToString(", ").orEmpty()}", muted)
        }
        space(7f)
    }

    private fun prayerTotals() {
        divider()
        heading("Prayer totals")
        val days = daysInRange()
        request.includedPrayers.sortedBy { it.ordinal }.forEach { prayer ->
            val count = days.count { prayer in records[it]?.completed.orEmpty() }
            text("${prayer.label}: $count/${days.size}", body)
        }
    }

    private fun heading(value: String) = text(value, heading, gapAfter = 5f)

    private fun text(value: String, paint: Paint, gapAfter: Float = 2f) {
        // Reserves the font size, the gap and 3 extra points; body text advances y by 10.5 + 2 =
        // 12.5.
        ensure(paint.textSize + gapAfter + 3f)
        canvas!!.drawText(value, margin, y, paint)
        y += paint.textSize + gapAfter
    }

    private fun wrapped(value: String, paint: Paint, gapAfter: Float = 1.5f) {
        // Every wrapped line uses gapAfter, so the gap also falls between lines, not only after
        // the block.
        wrap(value, paint).forEach { text(it, paint, gapAfter) }
    }

    // Greedy word wrap: fills each line up to the content width.
    private fun wrap(value: String, paint: Paint): List<String> {
        // Blank input still yields one empty line, so y still advances.
        if (value.isBlank()) return listOf("")
        val lines = mutableListOf<String>()
        var current = ""
        value.split(Regex("\\s+")).filter { it.isNotBlank() }.forEach { word ->
            val candidate = if (current.isBlank()) word else "$current $word"
            if (paint.measureText(candidate) <= contentWidth) {
                current = candidate
            } else {
                if (current.isNotBlank()) lines += current
                // A word wider than contentWidth is put on its own line without being split.
                current = word
            }
        }
        if (current.isNotBlank()) lines += current
        return lines
    }

    private fun divider() {
        ensure(12f)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(220, 227, 222)
            strokeWidth = 1f
        }
        // The line sits 4 points below the cursor, inside the 12-point band reserved by ensure.
        canvas!!.drawLine(margin, y + 4f, pageWidth - margin, y + 4f, paint)
        y += 12f
    }

    private fun space(amount: Float) {
        ensure(amount)
        y += amount
    }

    // Starts a new page when the next block would run past the bottom margin.
    private fun ensure(height: Float) {
        // With y = 785, a body line needs 10.5 + 2 + 3 = 15.5, reaching 800.5 > 790, so a new page
        // starts.
        if (y + height > contentBottom) newPage()
    }

    private fun newPage() {
        // PdfDocument allows only one open page, so the previous one is finished before startPage.
        finishPage()
        pageNumber += 1
        page = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
        canvas = page!!.canvas
        // Content restarts at the top margin; the small header at baseline 27 sits above it.
        y = margin
        canvas!!.drawText("SalahNote", margin, 27f, muted)
    }

    private fun finishPage() {
        // With no open page this returns, so the first newPage call and a repeated finishPage call
        // do nothing.
        val current = page ?: return
        canvas!!.drawText("Page $pageNumber", pageWidth - margin - 34f, pageHeight - 24f, muted)
        document.finishPage(current)
        page = null
        canvas = null
    }

    /**
     * Walks the same inclusive range as write; summary and prayerTotals each rebuild the list.
     */
    private fun daysInRange(): List<LocalDate> {
        val days = mutableListOf<LocalDate>()
        var date = request.from
        while (!date.isAfter(request.to)) {
            days += date
            date = date.plusDays(1)
        }
        return days
    }

    private companion object {
        /**
         * Month names follow the device default locale at the time the class is loaded.
         */
        val fullDate: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.getDefault())
    }
}
