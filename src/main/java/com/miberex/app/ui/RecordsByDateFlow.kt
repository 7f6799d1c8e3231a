/*
 * Presents a flow of record lists as a flow of date-keyed maps; every collect starts a fresh
 * collection of the source through RecordsByDateCollector.
 */
package com.miberex.app.ui

import com.miberex.app.data.DayRecord
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class RecordsByDateFlow(
    private val source: Flow<List<DayRecord>>
) : Flow<Map<LocalDate, DayRecord>> {
    override suspend fun collect(collector: FlowCollector<Map<LocalDate, DayRecord>>) {
        source.collect(RecordsByDateCollector(collector))
    }
}
