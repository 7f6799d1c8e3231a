package com.miberex.app.data

import androidx.room.withTransaction
import com.miberex.app.data.local.DailyRecordDao
import com.miberex.app.data.local.DailyRecordEntity
import com.miberex.app.data.local.ProfileEntity
import com.miberex.app.data.local.MibeRexDatabase
import java.io.File
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * databaseFile is read only by dataHealth to report the size on disk; dao defaults to the
 * database's own DAO but can be passed in separately.
 */
class RoomPrayerRepository(
    private val database: MibeRexDatabase,
    private val databaseFile: File? = null,
    private val dao: DailyRecordDao = database.dailyRecordDao(),
) : PrayerRepository {
    override fun observeDay(profileId: String, date: LocalDate): Flow<DayRecord> =
        dao.observe(profileId, date.toString()).map { it?.toDomain() ?: DayRecord(date = date, profileId = profileId) }

    override fun observeRange(profileId: String, from: LocalDate, to: LocalDate): Flow<List<DayRecord>> =
        dao.observeRange(profileId, from.toString(), to.toString()).map { rows -> rows.map { it.toDomain() } }

    override fun observeAll(profileId: String): Flow<List<DayRecord>> =
        dao.observeAll(profileId).map { rows -> rows.map { it.toDomain() } }

    override fun observeProfiles(): Flow<List<Profile>> =
        dao.observeProfiles().map { rows -> rows.map { it.toDomain() } }

    // Each write reads the stored row and writes it back in one transaction, so edits sent at once
    // each build on the one before and none is lost.
    override suspend fun toggle(profileId: String, date: LocalDate, prayer: Prayer): DayRecord = database.withTransaction {
        val current = currentEntity(profileId, date).toDomain()
        // Only COMPLETED toggles off; MISSED and NOT_RECORDED both switch to COMPLETED, so a
        // missed Fajr becomes completed and withPrayerState clears its missed flag.
        val currentlyCompleted = current.stateFor(prayer) == PrayerState.COMPLETED
        // setPrayerState opens its own transaction, which Room joins to this outer one, so the
        // read above and the write stay atomic.
        setPrayerState(
            profileId,
            date,
            prayer,
            if (currentlyCompleted) PrayerState.NOT_RECORDED else PrayerState.COMPLETED,
        )
    }

    override suspend fun setPrayerState(profileId: String, date: LocalDate, prayer: Prayer, state: PrayerState): DayRecord = database.withTransaction {
        val record = currentEntity(profileId, date).withPrayerState(prayer, state).touch()
        dao.upsert(record)
        record.toDomain()
    }

    override suspend fun updateDailyNote(profileId: String, date: LocalDate, note: String): DayRecord = database.withTransaction {
        // An over-long note is cut to 500 characters rather than rejected; touch leaves
        // createdAtMillis as stored.
        val record = currentEntity(profileId, date).copy(dailyNote = note.take(MAX_NOTE_LENGTH)).touch()
        dao.upsert(record)
        record.toDomain()
    }

    override suspend fun updatePrayerNote(profileId: String, date: LocalDate, prayer: Prayer, note: String): DayRecord = database.withTransaction {
        val current = currentEntity(profileId, date)
        val cappedNote = note.take(MAX_NOTE_LENGTH)
        // A blank note is kept in its column but left out of prayerNotes on read, so saving an
        // empty string clears it for the domain model.
        val updated = when (prayer) {
            Prayer.FAJR -> current.copy(fajrNote = cappedNote)
            Prayer.DHUHR -> current.copy(dhuhrNote = cappedNote)
            Prayer.ASR -> current.copy(asrNote = cappedNote)
            Prayer.MAGHRIB -> current.copy(maghribNote = cappedNote)
            Prayer.ISHA -> current.copy(ishaNote = cappedNote)
        }.touch()
        dao.upsert(updated)
        updated.toDomain()
    }

    override suspend fun updateTags(profileId: String, date: LocalDate, tags: List<String>): DayRecord = database.withTransaction {
        // Tags are stored joined by TAG_SEPARATOR, so the separator is
        // replaced inside each tag before storage.
        val cleanTags = tags
            .map { it.trim().replace(TAG_SEPARATOR, " ").take(MAX_TAG_LENGTH) }
            .filter(String::isNotBlank)
            .distinctBy { it.lowercase() }
            .take(MAX_TAGS)
        // Example: [" Work ", "work", "", "Travel"] trims to Work, work, blank and Travel, drops
        // the blank, keeps the first spelling of each case-insensitive duplicate and stores Work
        // and Travel; at most 8 tags of 24 characters remain.
        val record = currentEntity(profileId, date).copy(tags = cleanTags.joinToString(TAG_SEPARATOR)).touch()
        dao.upsert(record)
        record.toDomain()
    }

    override suspend fun allRecords(profileId: String): List<DayRecord> =
        dao.all(profileId).map { it.toDomain() }

    override suspend fun createProfile(name: String): Profile {
        // The prefix keeps generated ids from equalling the reserved "main" id; a name of only
        // spaces becomes "My records", and longer names are cut to 32 characters.
        val profile = Profile(id = "profile_${UUID.randomUUID()}", name = name.trim().take(32).ifBlank { "My records" }, createdAtMillis = System.currentTimeMillis())
        dao.upsertProfile(profile.toEntity())
        return profile
    }

    override suspend fun deleteProfile(profileId: String) {
        // main is the id of defaultProfile, which deleteAll recreates and restore falls back to,
        // so it is never removed here.
        if (profileId == "main") return
        database.withTransaction {
            // Both deletes share one transaction, so the profile and its records disappear
            // together or not at all.
            dao.deleteProfileRecords(profileId)
            dao.deleteProfile(profileId)
        }
    }

    override suspend fun deleteBefore(profileId: String, before: LocalDate): Int =
        dao.deleteBefore(profileId, before.toString())

    override suspend fun snapshot(): ArchiveSnapshot =
        ArchiveSnapshot(dao.profiles().map { it.toDomain() }, dao.allRecords().map { it.toDomain() })

    override suspend fun restore(snapshot: ArchiveSnapshot) {
        // An archive with no profiles still restores into the default profile, so the database has
        // a profile afterwards.
        val profiles = snapshot.profiles.ifEmpty { listOf(defaultProfile()) }
        database.withTransaction {
            // The wipe and the refill share one transaction, so a failed restore leaves the old
            // data intact; records whose profileId matches no restored profile are dropped.
            dao.deleteAll()
            dao.deleteAllProfiles()
            dao.upsertProfiles(profiles.map { it.toEntity() })
            dao.upsertAll(snapshot.records.filter { record -> profiles.any { it.id == record.profileId } }.map { it.toEntity() })
        }
    }

    override suspend fun dataHealth(): DataHealth = withContext(Dispatchers.IO) {
        val integrity = runCatching {
            database.openHelper.writableDatabase.query("PRAGMA quick_check").use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else "unknown"
            }
        }.getOrDefault("check failed")
        DataHealth(
            databaseStatus = integrity,
            recordCount = dao.countAll(),
            databaseBytes = databaseFile?.takeIf(File::exists)?.length() ?: 0L,
        )
    }

    override suspend fun deleteAll() {
        database.withTransaction {
            dao.deleteAll()
            dao.deleteAllProfiles()
            // The default profile is reinserted so a wiped database still holds one profile.
            dao.upsertProfile(defaultProfile().toEntity())
        }
    }

    /**
     * The blank record built here is not saved; callers upsert it only after changing it.
     */
    private suspend fun currentEntity(profileId: String, date: LocalDate): DailyRecordEntity =
        dao.get(profileId, date.toString()) ?: DayRecord(date = date, profileId = profileId).toEntity()

    private fun DailyRecordEntity.touch(): DailyRecordEntity =
        copy(updatedAtMillis = System.currentTimeMillis())

    /**
     * Each state sets both flags for the prayer, which keeps them from both being true: COMPLETED
     * gives true/false, MISSED gives false/true and NOT_RECORDED clears both.
     */
    private fun DailyRecordEntity.withPrayerState(prayer: Prayer, state: PrayerState): DailyRecordEntity {
        val completed = state == PrayerState.COMPLETED
        val missed = state == PrayerState.MISSED
        return when (prayer) {
            Prayer.FAJR -> copy(fajr = completed, fajrMissed = missed)
            Prayer.DHUHR -> copy(dhuhr = completed, dhuhrMissed = missed)
            Prayer.ASR -> copy(asr = completed, asrMissed = missed)
            Prayer.MAGHRIB -> copy(maghrib = completed, maghribMissed = missed)
            Prayer.ISHA -> copy(isha = completed, ishaMissed = missed)
        }
    }

    internal fun toDomain(entity: DailyRecordEntity): DayRecord = entity.toDomain()

    internal fun toDomain(entity: ProfileEntity): Profile = entity.toDomain()

    private fun DailyRecordEntity.toDomain(): DayRecord = DayRecord(
        date = LocalDate.parse(date),
        profileId = profileId,
        completed = buildSet {
            if (fajr) add(Prayer.FAJR)
            if (dhuhr) add(Prayer.DHUHR)
            if (asr) add(Prayer.ASR)
            if (maghrib) add(Prayer.MAGHRIB)
            if (isha) add(Prayer.ISHA)
        },
        missed = buildSet {
            if (fajrMissed) add(Prayer.FAJR)
            if (dhuhrMissed) add(Prayer.DHUHR)
            if (asrMissed) add(Prayer.ASR)
            if (maghribMissed) add(Prayer.MAGHRIB)
            if (ishaMissed) add(Prayer.ISHA)
        },
        dailyNote = dailyNote,
        prayerNotes = buildMap {
            if (fajrNote.isNotBlank()) put(Prayer.FAJR, fajrNote)
            if (dhuhrNote.isNotBlank()) put(Prayer.DHUHR, dhuhrNote)
            if (asrNote.isNotBlank()) put(Prayer.ASR, asrNote)
            if (maghribNote.isNotBlank()) put(Prayer.MAGHRIB, maghribNote)
            if (ishaNote.isNotBlank()) put(Prayer.ISHA, ishaNote)
        },
        tags = tags.split(TAG_SEPARATOR).map(String::trim).filter(String::isNotBlank),
        createdAtMillis = createdAtMillis,
        updatedAtMillis = updatedAtMillis,
    )

    /**
     * Caps are applied again here because records from restore do not pass through the update
     * methods; a timestamp of 0 or below is replaced by the current time.
     */
    private fun DayRecord.toEntity(): DailyRecordEntity = DailyRecordEntity(
        profileId = profileId,
        date = date.toString(),
        fajr = completed.contains(Prayer.FAJR),
        dhuhr = completed.contains(Prayer.DHUHR),
        asr = completed.contains(Prayer.ASR),
        maghrib = completed.contains(Prayer.MAGHRIB),
        isha = completed.contains(Prayer.ISHA),
        dailyNote = dailyNote.take(MAX_NOTE_LENGTH),
        fajrNote = noteFor(Prayer.FAJR).take(MAX_NOTE_LENGTH),
        dhuhrNote = noteFor(Prayer.DHUHR).take(MAX_NOTE_LENGTH),
        asrNote = noteFor(Prayer.ASR).take(MAX_NOTE_LENGTH),
        maghribNote = noteFor(Prayer.MAGHRIB).take(MAX_NOTE_LENGTH),
        ishaNote = noteFor(Prayer.ISHA).take(MAX_NOTE_LENGTH),
        fajrMissed = missed.contains(Prayer.FAJR),
        dhuhrMissed = missed.contains(Prayer.DHUHR),
        asrMissed = missed.contains(Prayer.ASR),
        maghribMissed = missed.contains(Prayer.MAGHRIB),
        ishaMissed = missed.contains(Prayer.ISHA),
        tags = tags.take(MAX_TAGS).joinToString(TAG_SEPARATOR) { it.replace(TAG_SEPARATOR, " ").take(MAX_TAG_LENGTH) },
        createdAtMillis = createdAtMillis.takeIf { it > 0 } ?: System.currentTimeMillis(),
        updatedAtMillis = updatedAtMillis.takeIf { it > 0 } ?: System.currentTimeMillis(),
    )

    private fun ProfileEntity.toDomain(): Profile = Profile(id = id, name = name, createdAtMillis = createdAtMillis)

    private fun Profile.toEntity(): ProfileEntity = ProfileEntity(id = id, name = name, createdAtMillis = createdAtMillis)

    /**
     * createdAtMillis is 0L here and stays so, since profile timestamps are not replaced the way
     * record timestamps are in toEntity.
     */
    private fun defaultProfile(): Profile = Profile("main", "My records", 0L)

    private companion object {
        const val MAX_NOTE_LENGTH = 500
        const val MAX_TAGS = 8
        const val MAX_TAG_LENGTH = 24
        const val TAG_SEPARATOR = "\u001F"
    }
}
