/*
 * Declares storage for profiles and their day records. Flow-returning observers give live reads,
 * and suspend calls handle edits, backups and cleanup. Each per-day edit returns the resulting
 * DayRecord, so callers get the new state without waiting for an observer to emit. snapshot and
 * restore move whole archives.
 */
package com.miberex.app.data

import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

interface PrayerRepository {
    fun observeAll(profileId: String): Flow<List<DayRecord>>
    /**
     * Emits an empty record when the profile has no record for that date.
     */
    fun observeDay(profileId: String, date: LocalDate): Flow<DayRecord>
    fun observeRange(profileId: String, from: LocalDate, to: LocalDate): Flow<List<DayRecord>>
    fun observeProfiles(): Flow<List<Profile>>
    suspend fun createProfile(name: String): Profile
    suspend fun deleteProfile(profileId: String)
    /**
     * Unlike setPrayerState, this takes no target state, and the returned record shows which state
     * the implementation chose.
     */
    suspend fun toggle(profileId: String, date: LocalDate, prayer: Prayer): DayRecord
    suspend fun setPrayerState(profileId: String, date: LocalDate, prayer: Prayer, state: PrayerState): DayRecord
    suspend fun updatePrayerNote(profileId: String, date: LocalDate, prayer: Prayer, note: String): DayRecord
    suspend fun updateDailyNote(profileId: String, date: LocalDate, note: String): DayRecord
    suspend fun updateTags(profileId: String, date: LocalDate, tags: List<String>): DayRecord
    suspend fun allRecords(profileId: String): List<DayRecord>
    suspend fun snapshot(): ArchiveSnapshot
    suspend fun restore(snapshot: ArchiveSnapshot)
    suspend fun dataHealth(): DataHealth
    suspend fun deleteBefore(profileId: String, before: LocalDate): Int
    suspend fun deleteAll()
}
