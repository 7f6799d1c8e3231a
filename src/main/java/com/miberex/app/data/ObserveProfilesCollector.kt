package com.miberex.app.data

import com.miberex.app.data.local.ProfileEntity
import kotlinx.coroutines.flow.FlowCollector

class ObserveProfilesCollector<T>(
    private val collector: FlowCollector<List<Profile>>,
    private val repository: RoomPrayerRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as List<ProfileEntity>).map(repository::toDomain))
    }
}
