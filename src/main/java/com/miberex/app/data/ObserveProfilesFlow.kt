/*
 * Presents a flow of stored profile lists as a flow of domain profiles; each collect subscribes to
 * the source through ObserveProfilesCollector.
 */
package com.miberex.app.data

import com.miberex.app.data.local.ProfileEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveProfilesFlow(
    private val source: Flow<List<ProfileEntity>>,
    private val repository: RoomPrayerRepository,
) : Flow<List<Profile>> {
    override suspend fun collect(collector: FlowCollector<List<Profile>>) {
        source.collect(ObserveProfilesCollector(collector, repository))
    }
}
