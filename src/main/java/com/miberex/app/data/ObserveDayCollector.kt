package com.miberex.app.data

import com.miberex.app.data.local.DailyRecordEntity
import kotlinx.coroutines.flow.FlowCollector
import java.time.LocalDate

/**
 * date and profileId are used only to build the empty record when no entity is stored.
 */
class ObserveDayCollector<T>(
    private val collector: FlowCollector<DayRecord>,
    private val repository: RoomPrayerRepository,
    private val date: LocalDate,
    private val profileId: String,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val entity = value as DailyRecordEntity?
        // Without a stored record, emit an empty record for the requested day
        collector.emit(entity?.let { repository.toDomain(it) } ?: DayRecord(date, profileId))
    }
}
