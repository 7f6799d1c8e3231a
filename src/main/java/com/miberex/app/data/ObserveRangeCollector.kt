package com.miberex.app.data

import com.miberex.app.data.local.DailyRecordEntity
import kotlinx.coroutines.flow.FlowCollector

class ObserveRangeCollector<T>(
    private val collector: FlowCollector<List<DayRecord>>,
    private val repository: RoomPrayerRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as List<DailyRecordEntity>).map(repository::toDomain))
    }
}
