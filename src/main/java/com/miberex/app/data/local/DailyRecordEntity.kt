/*
 * Maps one row of daily_records, keyed by profileId plus date, so each profile has at most one
 * record per day; Room stores the Booleans as INTEGER 0 or 1.
 */
package com.miberex.app.data.local

import androidx.room.Entity

@Entity(tableName = "daily_records", primaryKeys = ["profileId", "date"])
data class DailyRecordEntity(
    val profileId: String,
    val date: String,
    val fajr: Boolean,
    val dhuhr: Boolean,
    val asr: Boolean,
    val maghrib: Boolean,
    val isha: Boolean,
    val dailyNote: String,
    val fajrNote: String,
    val dhuhrNote: String,
    val asrNote: String,
    val maghribNote: String,
    val ishaNote: String,
    val fajrMissed: Boolean,
    val dhuhrMissed: Boolean,
    val asrMissed: Boolean,
    val maghribMissed: Boolean,
    val ishaMissed: Boolean,
    val tags: String,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
)
