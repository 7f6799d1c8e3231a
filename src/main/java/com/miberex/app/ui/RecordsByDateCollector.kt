/*
 * Turns each emitted list of day records into a map keyed by date; when dates repeat, the later
 * record wins.
 */
package com.miberex.app.ui

import com.miberex.app.data.DayRecord
import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector

internal class RecordsByDateCollector(
    private val collector: FlowCollector<Map<LocalDate, DayRecord>>
) : FlowCollector<List<DayRecord>> {
    override suspend fun emit(value: List<DayRecord>) {
        collector.emit(value.associateBy { it.date })
    }
}
