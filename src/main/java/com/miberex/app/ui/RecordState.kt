/*
 * Holds a selected DayRecord, a month map keyed by date, and recent and full record lists.
 */
package com.miberex.app.ui

import com.miberex.app.data.DayRecord
import java.time.LocalDate

internal data class RecordState(
    val selected: DayRecord,
    val month: Map<LocalDate, DayRecord>,
    val recent: List<DayRecord>,
    val all: List<DayRecord>,
)
