/*
 * Converts each emitted list of stored daily-record entities into domain day records through the
 * repository and forwards it downstream, keeping order.
 */
package com.miberex.app.data

import com.miberex.app.data.local.DailyRecordEntity
import kotlinx.coroutines.flow.FlowCollector

class ObserveAllCollector(
    private val collector: FlowCollector<List<DayRecord>>,
    private val repository: RoomPrayerRepository,
) : FlowCollector<List<DailyRecordEntity>> {
    override suspend fun emit(value: List<DailyRecordEntity>) {
        collector.emit(value.map(repository::toDomain))
    }
}
