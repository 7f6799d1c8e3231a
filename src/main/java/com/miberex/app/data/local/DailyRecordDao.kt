/*
 * Declares the Room queries over the profiles and daily_records tables. Flow methods emit again
 * whenever the queried table changes, and suspend methods run once. Every record read or delete
 * except the whole-table ones filters by profileId, because a record is keyed by profile plus
 * date.
 */
package com.miberex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DailyRecordDao {
    @Query("SELECT * FROM profiles ORDER BY createdAtMillis ASC")
    fun observeProfiles(): Flow<List<ProfileEntity>>

    @Query("SELECT * FROM profiles ORDER BY createdAtMillis ASC")
    suspend fun profiles(): List<ProfileEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertProfile(profile: ProfileEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertProfiles(profiles: List<ProfileEntity>)

    @Query("DELETE FROM profiles")
    suspend fun deleteAllProfiles()

    /**
     * Emits null while no row exists for that profile and date, and emits the row once it is
     * written.
     */
    @Query("SELECT * FROM daily_records WHERE profileId = :profileId AND date = :date")
    fun observe(profileId: String, date: String): Flow<DailyRecordEntity?>

    @Query("SELECT * FROM daily_records WHERE profileId = :profileId AND date = :date")
    suspend fun get(profileId: String, date: String): DailyRecordEntity?

    @Query("SELECT * FROM daily_records WHERE profileId = :profileId ORDER BY date DESC")
    fun observeAll(profileId: String): Flow<List<DailyRecordEntity>>

    /**
     * BETWEEN includes both ends and compares text, so the range is right only when date strings
     * sort in calendar order.
     */
    @Query("SELECT * FROM daily_records WHERE profileId = :profileId AND date BETWEEN :from AND :to ORDER BY date ASC")
    fun observeRange(profileId: String, from: String, to: String): Flow<List<DailyRecordEntity>>

    @Query("SELECT * FROM daily_records WHERE profileId = :profileId ORDER BY date DESC")
    suspend fun all(profileId: String): List<DailyRecordEntity>

    @Query("SELECT * FROM daily_records ORDER BY profileId ASC, date DESC")
    suspend fun allRecords(): List<DailyRecordEntity>

    /**
     * A later write for the same profileId and date replaces the whole row, so the caller must
     * supply every field.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: DailyRecordEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(records: List<DailyRecordEntity>)

    @Query("DELETE FROM daily_records WHERE profileId = :profileId")
    suspend fun deleteProfileRecords(profileId: String)

    /**
     * The comparison is strict, so a row dated exactly at before is kept; the result is the number
     * of rows deleted.
     */
    @Query("DELETE FROM daily_records WHERE profileId = :profileId AND date < :before")
    suspend fun deleteBefore(profileId: String, before: String): Int

    @Query("DELETE FROM daily_records")
    suspend fun deleteAll()

    /**
     * Removes only the profile row; its daily_records rows stay unless deleteProfileRecords is
     * also called.
     */
    @Query("DELETE FROM profiles WHERE id = :profileId")
    suspend fun deleteProfile(profileId: String)

    @Query("SELECT COUNT(*) FROM daily_records")
    suspend fun countAll(): Int
}
