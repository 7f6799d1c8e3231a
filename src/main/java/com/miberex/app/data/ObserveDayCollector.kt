package com.miberex.app.data

import com.miberex.app.data.local.DailyRecordEntity
import kotlinx.coroutines.flow.FlowCollector
import java.time.LocalDate

/**
 * date and profileId are used only to build the empty record when no entity is stored.
 */
class ObserveDayCollector(
    private val collector: FlowCollector<DayRecord>,
    private val repository: RoomPrayerRepository,
    private val date: LocalDate,
    private val profileId: String,
) : FlowCollector<DailyRecordEntity?> {
    override suspend fun emit(value: DailyRecordEntity?) {
        // Without a stored record, emit an empty record for the requested day
        collector.emit(value?.let { repository.toDomain(it) } ?: DayRecord(date, profileId))
    }
}
