/*
 * Holds one profile's prayer log for a single date: which prayers were completed or missed, a
 * daily note, per-prayer notes, tags and timestamps. Derived getters summarize it, and stateFor
 * and noteFor read single prayers.
 */
package com.miberex.app.data

import java.time.LocalDate

data class DayRecord(
    val date: LocalDate,
    val profileId: String = DEFAULT_PROFILE_ID,
    val completed: Set<Prayer> = emptySet(),
    val missed: Set<Prayer> = emptySet(),
    val dailyNote: String = "",
    val prayerNotes: Map<Prayer, String> = emptyMap(),
    val tags: List<String> = emptyList(),
    val createdAtMillis: Long = 0L,
    val updatedAtMillis: Long = 0L,
) {
    val completedCount: Int
        get() = completed.size

    val hasContent: Boolean
        get() = completed.isNotEmpty() || missed.isNotEmpty() || dailyNote.isNotBlank() ||
            prayerNotes.values.any { it.isNotBlank() } || tags.isNotEmpty()

    /**
     * Completed is checked first, so a prayer in both sets reports COMPLETED, and a prayer in
     * neither set is NOT_RECORDED.
     */
    fun stateFor(prayer: Prayer): PrayerState = when {
        prayer in completed -> PrayerState.COMPLETED
        prayer in missed -> PrayerState.MISSED
        else -> PrayerState.NOT_RECORDED
    }

    fun noteFor(prayer: Prayer): String = prayerNotes[prayer].orEmpty()
}
