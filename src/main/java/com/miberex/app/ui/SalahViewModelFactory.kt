/*
 * Creates a SalahViewModel from the repositories, exporters, file managers and change callback
 * given once at construction, so every ViewModel it creates shares those same instances.
 */
package com.miberex.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.miberex.app.data.PrayerRepository
import com.miberex.app.data.SettingsRepository
import com.miberex.app.export.CsvExporter
import com.miberex.app.export.SecureArchiveManager
import com.miberex.app.pdf.PdfExporter
import com.miberex.app.pdf.PdfFileManager

class SalahViewModelFactory(
    private val records: PrayerRepository,
    private val settings: SettingsRepository,
    private val pdfExporter: PdfExporter,
    private val pdfFiles: PdfFileManager,
    private val csvExporter: CsvExporter,
    private val secureArchives: SecureArchiveManager,
    private val onRecordsChanged: () -> Unit
) : ViewModelProvider.Factory {
    /**
     * modelClass is never consulted, so callers must ask for SalahViewModel, since the result is
     * always that type cast unchecked to T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return SalahViewModel(
            records = records,
            settingsRepository = settings,
            pdfExporter = pdfExporter,
            pdfFiles = pdfFiles,
            csvExporter = csvExporter,
            secureArchives = secureArchives,
            onRecordsChanged = onRecordsChanged
        ) as T
    }
}
