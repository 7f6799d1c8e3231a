package com.miberex.app.ui

import com.miberex.app.data.DayRecord
import java.time.LocalDate

/**
 * The two List arguments share a type, so swapping recent and all still compiles.
 */
internal object RecordStateFunction : suspend (DayRecord, Map<LocalDate, DayRecord>, List<DayRecord>, List<DayRecord>) -> RecordState { override suspend fun invoke(selected: DayRecord, month: Map<LocalDate, DayRecord>, recent: List<DayRecord>, all: List<DayRecord>): RecordState = RecordState(selected, month, recent, all) }
