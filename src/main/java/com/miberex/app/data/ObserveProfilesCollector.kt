/*
 * Maps each emitted list of stored profile entities to domain profiles via the repository and
 * passes the converted list downstream.
 */
package com.miberex.app.data

import com.miberex.app.data.local.ProfileEntity
import kotlinx.coroutines.flow.FlowCollector

class ObserveProfilesCollector(
    private val collector: FlowCollector<List<Profile>>,
    private val repository: RoomPrayerRepository,
) : FlowCollector<List<ProfileEntity>> {
    override suspend fun emit(value: List<ProfileEntity>) {
        collector.emit(value.map(repository::toDomain))
    }
}
