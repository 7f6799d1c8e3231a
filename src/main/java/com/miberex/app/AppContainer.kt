/*
 * Wires the app's shared services from the Application: a Room database, a record repository over
 * it, settings, PDF and CSV exporters, a PDF file manager and a secure archive manager. Properties
 * initialize top to bottom, so the database exists before the repository takes it. Building the
 * container also starts a background write that ensures the default profile exists.
 */
package com.miberex.app

import android.app.Application
import androidx.room.Room
import com.miberex.app.data.RoomPrayerRepository
import com.miberex.app.data.SettingsRepository
import com.miberex.app.data.local.ProfileEntity
import com.miberex.app.data.local.MibeRexDatabase
import com.miberex.app.export.CsvExporter
import com.miberex.app.export.SecureArchiveManager
import com.miberex.app.pdf.PdfExporter
import com.miberex.app.pdf.PdfFileManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Manually wired container for the app's dependencies. */
class AppContainer(private val application: Application) {
    /**
     * Room needs these two migrations to open a file saved under an older schema; a missing step
     * makes opening fail.
     */
    val database: MibeRexDatabase = Room.databaseBuilder(application, MibeRexDatabase::class.java, DATABASE_NAME)
        .addMigrations(MibeRexDatabase.MIGRATION_1_2, MibeRexDatabase.MIGRATION_2_3).build()
    /**
     * The path comes from the same DATABASE_NAME, so the repository's file is the one Room opens.
     */
    val records: RoomPrayerRepository = RoomPrayerRepository(database = database, databaseFile = application.getDatabasePath(DATABASE_NAME))
    val settings: SettingsRepository = SettingsRepository(application)
    val pdfExporter: PdfExporter = PdfExporter(application)
    val fileManager: PdfFileManager = PdfFileManager(application.contentResolver)
    val csvExporter: CsvExporter = CsvExporter(application)
    val secureArchives: SecureArchiveManager = SecureArchiveManager(application, application.contentResolver)

    init {
        // The scope is neither kept nor cancelled, and nothing waits for the job. The upsert lets
        // repeated starts keep a single "main" profile, which AppSettings uses as its default
        // active profile.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { database.dailyRecordDao().upsertProfile(ProfileEntity("main", "My records", 0L)) }
    }

    private companion object { const val DATABASE_NAME = "salah_tracker.db" }
}
