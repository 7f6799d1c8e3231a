/*
 * Writes day records for a date range to a CSV file in the app cache and returns it as a Result.
 * The work runs on the IO dispatcher, and runCatching turns failed checks and write errors into a
 * failed Result instead of throwing. Every header and row field goes through the private csv
 * quoting extension.
 */
package com.miberex.app.export

import android.content.Context
import com.miberex.app.data.DayRecord
import com.miberex.app.data.Prayer
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CsvExporter(private val context: Context) {
    suspend fun generate(
        from: LocalDate,
        to: LocalDate,
        records: List<DayRecord>,
        includedPrayers: Set<Prayer>,
        includeNotes: Boolean,
    ): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            // Equal dates pass, which gives a one-day export.
            require(!to.isBefore(from)) { "Choose a valid date range." }
            require(includedPrayers.isNotEmpty()) { "Choose at least one prayer." }
            // Filtering the enum entries keeps declaration order whatever the set's order, so
            // header and row columns line up.
            val selected = Prayer.entries.filter { it in includedPrayers }
            // Exporting the same range again writes to the same name and replaces the earlier
            // file.
            val file = File(context.cacheDir, "exports/salahnote-$from-$to.csv").apply { parentFile?.mkdirs() }
            file.bufferedWriter().use { writer ->
                val header = buildList {
                    add("date")
                    addAll(selected.map { it.label })
                    add("tags")
                    if (includeNotes) {
                        addAll(selected.map { "${it.label} note" })
                        add("daily note")
                    }
                }
                writer.appendLine(header.joinToString(",") { it.csv() })
                // The range includes both ends, so records dated outside it are dropped before
                // sorting.
                records
                    .filter { it.date in from..to }
                    .sortedBy { it.date }
                    .forEach { record ->
                        val row = buildList {
                            add(record.date.toString())
                            addAll(selected.map { record.stateFor(it).name.lowercase() })
                            /**
                             * All tags share one field, and quoting keeps any commas inside it.
                             */
                            add(record.tags.joinToString("; "))
                            if (includeNotes) {
                                addAll(selected.map { record.noteFor(it) })
                                add(record.dailyNote)
                            }
                        }
                        writer.appendLine(row.joinToString(",") { it.csv() })
                    }
            }
            file
        }
    }

    // Quotes a field and doubles any embedded quotes.
    private fun String.csv(): String = "\"${replace("\"", "\"\"")}\""
}
