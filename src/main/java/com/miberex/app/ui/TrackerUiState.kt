/*
 * Holds an immutable snapshot of the tracker screen's state, with defaults taken from the current
 * date and month. Its summary figures and filtered history are computed getters, so they are
 * recalculated from the current field values on every read and cache nothing.
 */
package com.miberex.app.ui

import com.miberex.app.data.AppSettings
import com.miberex.app.data.DataHealth
import com.miberex.app.data.DayRecord
import com.miberex.app.data.Prayer
import com.miberex.app.data.Profile
import java.time.LocalDate
import java.time.YearMonth

data class TrackerUiState(
    val destination: Destination = Destination.TODAY,
    val today: LocalDate = LocalDate.now(),
    val selectedDate: LocalDate = LocalDate.now(),
    val selectedRecord: DayRecord = DayRecord(LocalDate.now()),
    val calendarMonth: YearMonth = YearMonth.now(),
    val monthRecords: Map<LocalDate, DayRecord> = emptyMap(),
    val recentRecords: List<DayRecord> = emptyList(),
    val allRecords: List<DayRecord> = emptyList(),
    val profiles: List<Profile> = emptyList(),
    val settings: AppSettings = AppSettings(),
    val historyQuery: String = "",
    val historyFilter: HistoryFilter = HistoryFilter.ALL,
    val pdfDraft: PdfDraft = PdfDraft(),
    val generatedExport: GeneratedExport? = null,
    val workingLabel: String? = null,
    val dataHealth: DataHealth? = null,
    val locked: Boolean = false,
    val message: String? = null
) {
    /**
     * Yields null when no profile id matches settings.activeProfileId, including when profiles is
     * empty.
     */
    val activeProfile: Profile? get() = profiles.firstOrNull { it.id == settings.activeProfileId }
    /**
     * Sums completed prayers over every entry in recentRecords, whatever its length; records with
     * 5, 2 and 0 give 7.
     */
    val lastSevenCompleted: Int get() = recentRecords.sumOf { it.completedCount }
    val monthlyRecordedDays: Int get() = monthRecords.values.count { it.hasContent }

    val filteredHistory: List<DayRecord>
        get() {
            // Trimming and lowercasing here, plus lowercasing the haystack, make the search
            // case-insensitive and ignore surrounding spaces.
            val query = historyQuery.trim().lowercase()
            return allRecords.filter { record ->
                val matchesFilter = when (historyFilter) {
                    HistoryFilter.ALL -> true
                    HistoryFilter.COMPLETE -> record.completedCount == Prayer.entries.size
                    /**
                     * The range excludes both zero and the full count, so a record with nothing
                     * completed is neither partial nor complete.
                     */
                    HistoryFilter.PARTIAL -> record.completedCount in 1 until Prayer.entries.size
                    HistoryFilter.MISSED -> record.missed.isNotEmpty()
                    HistoryFilter.NOTES -> record.dailyNote.isNotBlank() || record.prayerNotes.values.any { it.isNotBlank() }
                }
                val haystack = buildString {
                    append(record.date)
                    append(' ')
                    append(record.dailyNote)
                    append(' ')
                    append(record.prayerNotes.values.joinToString(" "))
                    append(' ')
                    append(record.tags.joinToString(" "))
                }.lowercase()
                // A blank query keeps every record that passes the filter; otherwise the query
                // must occur as a substring of the date, notes or tags text.
                matchesFilter && (query.isBlank() || haystack.contains(query))
            }
        }
}
