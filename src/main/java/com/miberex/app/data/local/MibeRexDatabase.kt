/*
 * Defines the Room database over both entities at schema version 3, along with the two migrations
 * that carry older databases forward. Each migration rebuilds daily_records in four steps: it
 * creates a new table, copies the rows across, drops the old table and renames the new one. The
 * rebuilt table then matches the entity layout of that version.
 */
package com.miberex.app.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [DailyRecordEntity::class, ProfileEntity::class],
    version = 3,
    exportSchema = false,
)
abstract class MibeRexDatabase : RoomDatabase() {
    abstract fun dailyRecordDao(): DailyRecordDao

    companion object {
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // At version 2, records are keyed by date alone, one row per day.
                database.execSQL("CREATE TABLE IF NOT EXISTS daily_records_new (date TEXT NOT NULL, fajr INTEGER NOT NULL, dhuhr INTEGER NOT NULL, asr INTEGER NOT NULL, maghrib INTEGER NOT NULL, isha INTEGER NOT NULL, dailyNote TEXT NOT NULL, fajrNote TEXT NOT NULL, dhuhrNote TEXT NOT NULL, asrNote TEXT NOT NULL, maghribNote TEXT NOT NULL, ishaNote TEXT NOT NULL, createdAtMillis INTEGER NOT NULL, updatedAtMillis INTEGER NOT NULL, PRIMARY KEY(date))")
                // The old single note column becomes dailyNote, and the five per-prayer notes
                // start empty.
                database.execSQL(
                    "INSERT INTO daily_records_new (date, fajr, dhuhr, asr, maghrib, isha, dailyNote, fajrNote, dhuhrNote, asrNote, maghribNote, ishaNote, createdAtMillis, updatedAtMillis) " +
                        "SELECT date, fajr, dhuhr, asr, maghrib, isha, note, '', '', '', '', '', createdAtMillis, updatedAtMillis FROM daily_records",
                )
                // The drop must follow the copy, and the rename must follow the drop; otherwise
                // the name daily_records would still be taken.
                database.execSQL("DROP TABLE daily_records")
                database.execSQL("ALTER TABLE daily_records_new RENAME TO daily_records")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS profiles (id TEXT NOT NULL, name TEXT NOT NULL, createdAtMillis INTEGER NOT NULL, PRIMARY KEY(id))")
                // Seeds the 'main' profile that every existing record is assigned to. Its
                // createdAtMillis of 0 puts it first in the ascending profile queries, and OR
                // IGNORE leaves an existing 'main' row unchanged.
                database.execSQL("INSERT OR IGNORE INTO profiles (id, name, createdAtMillis) VALUES ('main', 'My records', 0)")
                database.execSQL("CREATE TABLE IF NOT EXISTS daily_records_v10 (profileId TEXT NOT NULL, date TEXT NOT NULL, fajr INTEGER NOT NULL, dhuhr INTEGER NOT NULL, asr INTEGER NOT NULL, maghrib INTEGER NOT NULL, isha INTEGER NOT NULL, dailyNote TEXT NOT NULL, fajrNote TEXT NOT NULL, dhuhrNote TEXT NOT NULL, asrNote TEXT NOT NULL, maghribNote TEXT NOT NULL, ishaNote TEXT NOT NULL, fajrMissed INTEGER NOT NULL, dhuhrMissed INTEGER NOT NULL, asrMissed INTEGER NOT NULL, maghribMissed INTEGER NOT NULL, ishaMissed INTEGER NOT NULL, tags TEXT NOT NULL, createdAtMillis INTEGER NOT NULL, updatedAtMillis INTEGER NOT NULL, PRIMARY KEY(profileId, date))")
                // Every old row goes to profile 'main' with all missed flags at 0 and empty tags.
                // Because the old keys were unique dates, the new (profileId, date) keys cannot
                // collide.
                database.execSQL("INSERT INTO daily_records_v10 (profileId, date, fajr, dhuhr, asr, maghrib, isha, dailyNote, fajrNote, dhuhrNote, asrNote, maghribNote, ishaNote, fajrMissed, dhuhrMissed, asrMissed, maghribMissed, ishaMissed, tags, createdAtMillis, updatedAtMillis) SELECT 'main', date, fajr, dhuhr, asr, maghrib, isha, dailyNote, fajrNote, dhuhrNote, asrNote, maghribNote, ishaNote, 0, 0, 0, 0, 0, '', createdAtMillis, updatedAtMillis FROM daily_records")
                database.execSQL("DROP TABLE daily_records")
                database.execSQL("ALTER TABLE daily_records_v10 RENAME TO daily_records")
            }
        }
    }
}
