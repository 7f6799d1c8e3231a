/*
 * Turns a flow of one day's nullable stored record into a day-record flow via ObserveDayCollector,
 * which emits an empty record for the given date and profile on null.
 */
package com.miberex.app.data

import com.miberex.app.data.local.DailyRecordEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import java.time.LocalDate

class ObserveDayFlow(
    private val source: Flow<DailyRecordEntity?>,
    private val repository: RoomPrayerRepository,
    private val date: LocalDate,
    private val profileId: String,
) : Flow<DayRecord> {
    override suspend fun collect(collector: FlowCollector<DayRecord>) {
        source.collect(ObserveDayCollector(collector, repository, date, profileId))
    }
}
