/*
 * Tests the three exports end to end. Records go straight into the repository, the view model
 * generates a PDF, CSV or encrypted archive into generatedExport, the file's content is checked
 * and save copies it to a file URI. The saved archive is then restored after all data is cleared,
 * first with a wrong password, then from a corrupted copy, then correctly.
 */
package com.miberex.app.ui

import android.net.Uri
import com.miberex.app.AppDriver
import com.miberex.app.data.Prayer
import com.miberex.app.data.PrayerState
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExportsTest {
    private val app = AppDriver()
    private val model = app.viewModel
    private val records = app.container.records
    private val today = LocalDate.now()
    private val destination = File(RuntimeEnvironment.getApplication().filesDir, "chosen.out")

    private fun export(): GeneratedExport = app.await { it.generatedExport }

    private fun save(export: GeneratedExport) {
        model.saveGenerated(Uri.fromFile(destination)); app.awaitMessage("Saved to your chosen location")
        assertArrayEquals(export.file.readBytes(), destination.readBytes())
        // The pending export is expected to clear after a successful save.
        app.until { it.generatedExport == null }
    }

    @Test
    fun writesThePdfReport() {
        runBlocking {
            records.toggle("main", today.minusDays(2), Prayer.FAJR)
            records.toggle("main", today.minusDays(2), Prayer.DHUHR)
            records.setPrayerState("main", today.minusDays(1), Prayer.ASR, PrayerState.MISSED)
            records.toggle("main", today, Prayer.ISHA)
        }
        // With LAST_7_DAYS and Dhuhr switched off, the report covers seven days of four prayers,
        // which is 28 slots. Fajr two days ago and Isha today make 2 completed, because the Dhuhr
        // two days ago is excluded, and 2 / 28 gives 7.1%.
        model.setPdfPeriod(PdfPeriod.LAST_7_DAYS)
        model.togglePdfPrayer(Prayer.DHUHR)
        model.generatePdf()
        val pdf = export()
        assertEquals(listOf("PDF ready", "application/pdf"), listOf(pdf.title, pdf.mimeType))
        val text = Loader.loadPDF(pdf.file).use { PDFTextStripper().getText(it) }
        listOf("My records", "Days included: 7", "Prayers completed: 2 / 28", "Marked missed: 1", "Completion: 7.1%",
            "Prayer totals", "Fajr: 1/7", "Isha: 1/7").forEach { assertTrue(it, it in text) }
        assertFalse("Dhuhr" in text)
        // Each of the seven dates, from today back to six days ago, must be printed in
        // day-month-year form for the default locale.
        val format = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.getDefault())
        (0L..6L).forEach { assertTrue(today.minusDays(it).format(format) in text) }
        save(pdf)
    }

    @Test
    fun keepsThePdfDraftValid() {
        // Toggling all five off is expected to leave Isha, the last one, still included, so the
        // draft keeps at least one prayer.
        Prayer.entries.forEach(model::togglePdfPrayer)
        app.until { it.pdfDraft.includedPrayers == setOf(Prayer.ISHA) }
        // A from date later than the current to date is expected to pull the to date along with
        // it, giving a one-day range three days back.
        model.setPdfTo(today.minusDays(10))
        model.setPdfFrom(today.minusDays(3))
        app.until { it.pdfDraft.from == today.minusDays(3) && it.pdfDraft.to == today.minusDays(3) }
        // Each period is expected to end today and start on these inclusive dates; for example,
        // seven days means today and the six days before it.
        val starts = mapOf(
            PdfPeriod.LAST_7_DAYS to today.minusDays(6), PdfPeriod.LAST_30_DAYS to today.minusDays(29),
            PdfPeriod.THIS_MONTH to today.withDayOfMonth(1), PdfPeriod.THIS_YEAR to today.withDayOfYear(1),
        )
        starts.forEach { (period, start) ->
            model.setPdfPeriod(period)
            // Switching the period keeps the Isha-only prayer choice.
            app.until { it.pdfDraft == PdfDraft(period, start, today, setOf(Prayer.ISHA)) }
        }
    }

    @Test
    fun writesTheCsv() {
        runBlocking {
            records.toggle("main", today, Prayer.FAJR)
            records.updateDailyNote("main", today.minusDays(1), "He said \"peace\"")
            records.updateTags("main", today.minusDays(1), listOf("home", "rest"))
            // The record forty days back falls outside the last seven days and must not appear.
            // Days with no record get no row either, so only two data rows follow the header.
            records.toggle("main", today.minusDays(40), Prayer.ASR)
        }
        model.setPdfPeriod(PdfPeriod.LAST_7_DAYS)
        model.generateCsv()
        val csv = export()
        assertEquals(listOf("CSV ready", "text/csv"), listOf(csv.title, csv.mimeType))
        val prayers = Prayer.entries.joinToString(",") { "\"${it.label}\"" }
        val notes = Prayer.entries.joinToString(",") { "\"${it.label} note\"" }
        // Every field is quoted and inner quotes are doubled. Columns run: date, five prayer
        // states, tags joined by "; ", five prayer notes, daily note; rows run oldest date first.
        assertEquals(listOf(
            "\"date\",$prayers,\"tags\",$notes,\"daily note\"",
            "\"${today.minusDays(1)}\",${List(5) { "\"not_recorded\"" }.joinToString(",")},\"home; rest\",${List(5) { "\"\"" }.joinToString(",")},\"He said \"\"peace\"\"\"",
            "\"$today\",\"completed\",${List(4) { "\"not_recorded\"" }.joinToString(",")},\"\",${List(6) { "\"\"" }.joinToString(",")}",
        ), csv.file.readLines())
        model.dismissGenerated()
        app.until { it.generatedExport == null }

        // setIncludeNotes returns a Job; joining it ensures the setting is stored before the next
        // CSV is generated, and that CSV then stops at the tags column.
        app.join(model.setIncludeNotes(false))
        model.generateCsv()
        assertEquals("\"date\",$prayers,\"tags\"", export().file.readLines().first())
    }

    @Test
    fun restoresTheEncryptedArchive() {
        val amina = runBlocking {
            records.toggle("main", today, Prayer.FAJR)
            records.createProfile("Amina").also { records.updateDailyNote(it.id, today, "Hers") }
        }
        model.selectProfile(amina.id)
        val before = runBlocking { records.snapshot() }
        // "short" has five characters, below the eight-character minimum, so no archive is made.
        model.createSecureArchive("short"); app.awaitMessage("Use at least 8 characters.")
        model.createSecureArchive("correct horse")
        val archive = export()
        assertEquals(listOf("Encrypted archive ready", "salahnote-v10.stx", "true"), listOf(archive.title, archive.suggestedName, "${archive.secure}"))
        save(archive)
        app.until { it.settings.lastSecureExportAtMillis > 0 }

        model.clearAll(); app.awaitMessage("All local SalahNote data deleted")
        val saved = Uri.fromFile(destination)
        model.restoreSecureArchive(saved, "wrong horse")
        app.await { it.message?.takeIf { message -> message.startsWith("Could not restore: ") } }
        model.consumeMessage()
        // This copy has its second byte changed and must be rejected as not a SalahNote archive,
        // even with the right password.
        val edited = File(destination.parentFile, "edited.stx").apply { writeBytes(destination.readBytes().also { it[1] = 'X'.code.toByte() }) }
        model.restoreSecureArchive(Uri.fromFile(edited), "correct horse")
        app.awaitMessage("Could not restore: This is not a SalahNote archive.")
        // Failed restores leave the cleared state alone, so only main exists.
        assertEquals(listOf("main"), runBlocking { records.snapshot() }.profiles.map { it.id })

        model.restoreSecureArchive(saved, "correct horse"); app.awaitMessage("Local archive restored")
        // A correct restore brings back the exact snapshot taken before clearing, and main becomes
        // active again.
        assertEquals(before, runBlocking { records.snapshot() })
        app.until { it.settings.activeProfileId == "main" && it.profiles.size == 2 }
    }
}
