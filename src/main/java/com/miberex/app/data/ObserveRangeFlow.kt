/*
 * Presents a flow of stored daily-record lists as domain day-record lists; each collect subscribes
 * to the source through ObserveRangeCollector for conversion.
 */
package com.miberex.app.data

import com.miberex.app.data.local.DailyRecordEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveRangeFlow(
    private val source: Flow<List<DailyRecordEntity>>,
    private val repository: RoomPrayerRepository,
) : Flow<List<DayRecord>> {
    override suspend fun collect(collector: FlowCollector<List<DayRecord>>) {
        source.collect(ObserveRangeCollector(collector, repository))
    }
}
