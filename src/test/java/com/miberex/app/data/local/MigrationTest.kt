/*
 * Builds version 1 and version 2 database files by hand, then opens them through the app
 * container. It checks that every old row reappears as a DayRecord of the main profile, with its
 * states and notes intact, and that the schema ends at version 3.
 */
package com.miberex.app.data.local

import android.database.sqlite.SQLiteDatabase
import com.miberex.app.MibeRexApplication
import com.miberex.app.data.DayRecord
import com.miberex.app.data.Prayer
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    private val app = RuntimeEnvironment.getApplication() as MibeRexApplication

    /** Writes an old file where AppContainer opens its database, then opens it through the container. */
    private fun migrate(version: Int, schema: String, vararg rows: String): List<DayRecord> {
        // mkdirs is needed because the databases folder may not exist yet in a fresh Robolectric
        // application.
        val file = app.getDatabasePath("salah_tracker.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(schema)
            rows.forEach(db::execSQL)
            // Setting version writes SQLite's user_version. Room reads it on open to choose the
            // migrations that run up to version 3.
            db.version = version
        }
        val records = runBlocking { app.container.records.allRecords("main") }
        assertEquals(3, app.container.database.openHelper.readableDatabase.version)
        // snapshot spans every profile, so equal counts show that no migrated row landed outside
        // main.
        assertEquals(records.size, runBlocking { app.container.records.snapshot() }.records.size)
        return records
    }

    /**
     * Column list shared by both old schemas; each prayer is a 0 or 1 completion flag.
     */
    private val prayers = "fajr INTEGER NOT NULL, dhuhr INTEGER NOT NULL, asr INTEGER NOT NULL, maghrib INTEGER NOT NULL, isha INTEGER NOT NULL"

    @Test
    fun upgradesVersionOne() {
        val records = migrate(
            1,
            "CREATE TABLE daily_records (date TEXT NOT NULL, $prayers, note TEXT NOT NULL, createdAtMillis INTEGER NOT NULL, updatedAtMillis INTEGER NOT NULL, PRIMARY KEY(date))",
            "INSERT INTO daily_records VALUES ('2024-01-02', 1, 0, 1, 0, 0, 'Old note', 5, 6)",
            "INSERT INTO daily_records VALUES ('2024-01-03', 0, 0, 0, 0, 1, '', 7, 8)",
        )
        // Records come back newest date first.
        assertEquals(listOf("2024-01-03", "2024-01-02"), records.map { it.date.toString() })
        val old = records.last()
        // The single version 1 note column becomes the daily note, and createdAtMillis keeps its
        // old value of 5.
        assertEquals(listOf("main", "Old note", "5"), listOf(old.profileId, old.dailyNote, "${old.createdAtMillis}"))
        // The old row has fajr and asr set to 1, so two prayers count as completed.
        assertEquals(2, old.completedCount)
        assertEquals(emptyMap<Any, String>(), old.prayerNotes)
        records.forEach { assertEquals(listOf(emptySet<Any>(), emptyList<String>()), listOf(it.missed, it.tags)) }
    }

    @Test
    fun upgradesVersionTwo() {
        val notes = "dailyNote TEXT NOT NULL, fajrNote TEXT NOT NULL, dhuhrNote TEXT NOT NULL, asrNote TEXT NOT NULL, maghribNote TEXT NOT NULL, ishaNote TEXT NOT NULL"
        val records = migrate(
            2,
            "CREATE TABLE daily_records (date TEXT NOT NULL, $prayers, $notes, createdAtMillis INTEGER NOT NULL, updatedAtMillis INTEGER NOT NULL, PRIMARY KEY(date))",
            "INSERT INTO daily_records VALUES ('2024-02-01', 1, 1, 1, 1, 1, 'Day', 'Dawn', '', '', '', 'Night', 1, 2)",
        )
        val record = records.single()
        // All five flags are 1, so every prayer is completed. Of the five per-prayer note columns,
        // only the non-empty Fajr and Isha notes survive as prayer notes.
        assertEquals(DayRecord(LocalDate.of(2024, 2, 1), "main", Prayer.entries.toSet(), emptySet(), "Day",
            mapOf(Prayer.FAJR to "Dawn", Prayer.ISHA to "Night"), emptyList(), 1, 2), record)
    }
}
