/*
 * Encrypts an archive snapshot into a passphrase-protected file in the app cache, reads such a
 * file back from a content URI, and copies a created file to a chosen destination. create turns
 * the snapshot into JSON and derives a 256-bit AES key with PBKDF2-HMAC-SHA256 from the passphrase
 * and a random salt. It encrypts with AES-GCM, using the magic bytes as associated data, then
 * writes a binary header followed by the ciphertext. read reverses this: it bounds the input size,
 * checks each header field, derives the key with the stored iteration count, decrypts, and
 * rebuilds the snapshot with truncation and deduplication. create and read run on the IO
 * dispatcher, return failures as Result, and zero the caller's passphrase array when they finish,
 * so that array cannot be passed to a second call.
 */
package com.miberex.app.export

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import com.miberex.app.data.ArchiveSnapshot
import com.miberex.app.data.DayRecord
import com.miberex.app.data.Prayer
import com.miberex.app.data.Profile
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.security.SecureRandom
import java.time.LocalDate
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Uses the Context only for its cache directory and the ContentResolver for user-picked URIs, and
 * keeps no state between calls.
 */
class SecureArchiveManager(
    private val context: Context,
    private val resolver: ContentResolver,
) {
    /**
     * Any failure, including a passphrase of 7 or fewer characters, comes back as a failed Result
     * instead of being thrown.
     */
    suspend fun create(snapshot: ArchiveSnapshot, passphrase: CharArray): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            require(passphrase.size >= MIN_PASSWORD_LENGTH) { "Use at least $MIN_PASSWORD_LENGTH characters." }
            // Each archive gets a fresh 16-byte salt and 12-byte IV, so two exports with one
            // passphrase get different keys and a key/IV pair is not reused under GCM.
            val salt = ByteArray(16).also(SecureRandom()::nextBytes)
            val iv = ByteArray(12).also(SecureRandom()::nextBytes)
            val key = deriveKey(passphrase, salt)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
                // read passes the same constant as AAD, and GCM verification succeeds only when
                // both sides supply identical AAD.
                updateAAD(MAGIC)
            }
            val plaintext = snapshot.toJson().toString().toByteArray(Charsets.UTF_8)
            val ciphertext = cipher.doFinal(plaintext)
            // The file name is fixed, so each create overwrites the previous export in the cache.
            File(context.cacheDir, "exports/salahnote-v$FORMAT_VERSION.stx").also { file ->
                file.parentFile?.mkdirs()
                // Layout: magic, iteration count, then length-prefixed salt, IV and ciphertext.
                DataOutputStream(file.outputStream()).use { output ->
                    output.write(MAGIC)
                    // The iteration count is stored so read derives the key with the count the
                    // file was written with.
                    output.writeInt(ITERATIONS)
                    output.writeInt(salt.size)
                    output.write(salt)
                    output.writeInt(iv.size)
                    output.write(iv)
                    output.writeInt(ciphertext.size)
                    output.write(ciphertext)
                }
            }
        }.also { passphrase.fill('\u0000') }
    }

    /**
     * The whole URI is buffered in memory before parsing, which lets the header be read with
     * DataInputStream.
     */
    suspend fun read(uri: Uri, passphrase: CharArray): Result<ArchiveSnapshot> = withContext(Dispatchers.IO) {
        runCatching {
            require(passphrase.size >= MIN_PASSWORD_LENGTH) { "Enter the archive passphrase." }
            // If openInputStream returns null, the error call turns that into a failed Result.
            val input = resolver.openInputStream(uri)?.use { stream ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
                var total = 0
                while (true) {
                    val count = stream.read(chunk)
                    if (count < 0) break
                    total += count
                    // The running total is checked before each chunk is buffered: exactly 20 MiB
                    // is accepted, and one byte more fails.
                    require(total <= MAX_ARCHIVE_BYTES) { "Archive is too large." }
                    buffer.write(chunk, 0, count)
                }
                buffer.toByteArray()
            } ?: error("Unable to open the selected archive.")
            DataInputStream(input.inputStream()).use { reader ->
                val magic = ByteArray(MAGIC.size).also(reader::readFully)
                require(magic.contentEquals(MAGIC)) { "This is not a SalahNote archive." }
                // Counts outside 100,000 to 1,000,000 are rejected before the costly derivation;
                // the default of 210,000 falls inside that range.
                val iterations = reader.readInt().also { require(it in 100_000..1_000_000) { "Unsupported archive settings." } }
                // Each length prefix is range-checked before its array is allocated. readFully
                // throws EOFException if the data ends early. The 16-byte salt that create writes
                // fits within 12..64.
                val salt = ByteArray(reader.readInt().also { require(it in 12..64) }).also(reader::readFully)
                val iv = ByteArray(reader.readInt().also { require(it in 12..32) }).also(reader::readFully)
                val ciphertext = ByteArray(reader.readInt().also { require(it in 1..MAX_ARCHIVE_BYTES) }).also(reader::readFully)
                val key = deriveKey(passphrase, salt, iterations)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
                    updateAAD(MAGIC)
                }
                // A wrong passphrase or altered bytes make doFinal throw, so nothing is parsed and
                // the Result fails.
                JSONObject(cipher.doFinal(ciphertext).toString(Charsets.UTF_8)).toSnapshot()
            }
        }.also { passphrase.fill('\u0000') }
    }

    /**
     * Mode "wt" truncates the destination, so an existing longer file keeps no trailing bytes.
     */
    suspend fun save(source: File, destination: Uri): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching<Unit> {
            resolver.openOutputStream(destination, "wt")?.use { output ->
                source.inputStream().use { input -> input.copyTo(output) }
            } ?: error("Unable to open the selected destination.")
        }
    }

    private fun ArchiveSnapshot.toJson(): JSONObject = JSONObject().apply {
        put("format", "salahnote-local-archive")
        put("version", FORMAT_VERSION)
        // This records when the archive was serialized, not when the snapshot data was taken.
        put("createdAt", System.currentTimeMillis())
        put("profiles", JSONArray().also { items -> profiles.forEach { profile ->
            items.put(JSONObject().apply {
                put("id", profile.id)
                put("name", profile.name)
                put("createdAt", profile.createdAtMillis)
            })
        } })
        put("records", JSONArray().also { items -> records.forEach { record ->
            items.put(JSONObject().apply {
                put("profileId", record.profileId)
                put("date", record.date.toString())
                /**
                 * Prayers are stored by enum name, and toPrayerSet matches those names on import,
                 * so a renamed entry would be dropped.
                 */
                put("completed", JSONArray(record.completed.map(Prayer::name)))
                put("missed", JSONArray(record.missed.map(Prayer::name)))
                put("dailyNote", record.dailyNote)
                put("prayerNotes", JSONObject().also { notes -> record.prayerNotes.forEach { (prayer, note) -> notes.put(prayer.name, note) } })
                put("tags", JSONArray(record.tags))
                put("createdAt", record.createdAtMillis)
                put("updatedAt", record.updatedAtMillis)
            })
        } })
    }

    /**
     * With FORMAT_VERSION at 10, the only accepted version is 10.
     */
    private fun JSONObject.toSnapshot(): ArchiveSnapshot {
        require(optString("format") == "salahnote-local-archive") { "Unsupported archive." }
        val version = optInt("version")
        require(version in 10..FORMAT_VERSION) { "This archive version is not supported." }
        val rawProfiles = getJSONArray("profiles")
        val rawRecords = getJSONArray("records")
        // At least one profile and at most 20 are required, and at most 100,000 records.
        require(rawProfiles.length() in 1..MAX_PROFILES && rawRecords.length() <= MAX_RECORDS) { "Archive limits exceeded." }
        // Ids are cut to 80 characters before distinctBy, so ids that differ only after that point
        // merge, and the first one wins.
        val profiles = (0 until rawProfiles.length()).map { index ->
            rawProfiles.getJSONObject(index).run {
                Profile(getString("id").take(80), getString("name").take(32), optLong("createdAt"))
            }
        }.distinctBy(Profile::id)
        val validProfileIds = profiles.map(Profile::id).toSet()
        // A malformed date or an unknown profileId fails the whole import. Duplicate (profileId,
        // date) pairs keep only the first record. Notes are cut to 500 characters, blank prayer
        // notes are dropped, and at most 8 tags are kept.
        val records = (0 until rawRecords.length()).map { index ->
            val item = rawRecords.getJSONObject(index)
            val profileId = item.getString("profileId")
            require(profileId in validProfileIds) { "Archive contains an unknown profile." }
            DayRecord(
                date = LocalDate.parse(item.getString("date")),
                profileId = profileId,
                completed = item.getJSONArray("completed").toPrayerSet(),
                missed = item.getJSONArray("missed").toPrayerSet(),
                dailyNote = item.optString("dailyNote").take(500),
                prayerNotes = item.optJSONObject("prayerNotes")?.let { notes ->
                    Prayer.entries.mapNotNull { prayer ->
                        notes.optString(prayer.name).takeIf(String::isNotBlank)?.let { prayer to it.take(500) }
                    }.toMap()
                }.orEmpty(),
                tags = item.optJSONArray("tags")?.toStrings()?.take(8).orEmpty(),
                createdAtMillis = item.optLong("createdAt"),
                updatedAtMillis = item.optLong("updatedAt"),
            )
        }.distinctBy { it.profileId to it.date }
        return ArchiveSnapshot(profiles, records)
    }

    /**
     * Names that match no Prayer entry are skipped rather than failing, and the set drops repeats.
     */
    private fun JSONArray.toPrayerSet(): Set<Prayer> = buildSet {
        for (index in 0 until length()) {
            val name = optString(index)
            Prayer.entries.firstOrNull { it.name == name }?.let(::add)
        }
    }

    private fun JSONArray.toStrings(): List<String> = buildList {
        // Each tag is cut to 24 characters; toSnapshot then keeps only the first 8.
        for (index in 0 until length()) add(optString(index).take(24))
    }

    /**
     * The 256-bit PBKDF2 output is used directly as the AES key.
     */
    private fun deriveKey(passphrase: CharArray, salt: ByteArray, iterations: Int = ITERATIONS): SecretKeySpec {
        val spec = PBEKeySpec(passphrase, salt, iterations, 256)
        return try {
            SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
        } finally {
            // This wipes the spec's own copy of the passphrase even if derivation throws; create
            // and read wipe the caller's array separately.
            spec.clearPassword()
        }
    }

    private companion object {
        /**
         * The version appears in the file name, in the JSON, and as the upper bound of accepted
         * versions.
         */
        const val FORMAT_VERSION = 10
        const val MAX_PROFILES = 20
        const val MAX_RECORDS = 100_000
        const val MAX_ARCHIVE_BYTES = 20 * 1024 * 1024
        const val MIN_PASSWORD_LENGTH = 8
        /**
         * Changing this affects only new archives, because read uses the count stored in the file.
         * The value must stay within 100,000..1,000,000 for new files to be readable.
         */
        const val ITERATIONS = 210_000
        val MAGIC = byteArrayOf('S'.code.toByte(), 'T'.code.toByte(), '1'.code.toByte(), '0'.code.toByte())
    }
}
