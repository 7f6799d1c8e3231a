package com.miberex.app.ui

import com.miberex.app.data.DayRecord
import java.time.LocalDate

/**
 * The two List arguments share a type, so swapping recent and monthly still compiles.
 */
internal object RecordStateFunction : suspend (DayRecord, Map<LocalDate, DayRecord>, List<DayRecord>, List<DayRecord>) -> RecordState { override suspend fun invoke(selected: DayRecord, records: Map<LocalDate, DayRecord>, recent: List<DayRecord>, monthly: List<DayRecord>): RecordState = RecordState(selected, records, recent, monthly) }
