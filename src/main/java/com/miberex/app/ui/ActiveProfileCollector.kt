/*
 * Passes each AppSettings it receives downstream as just its nullable activeProfileId, keeping
 * emission order.
 */
package com.miberex.app.ui

import com.miberex.app.data.AppSettings
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveProfileCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        collector.emit(value.activeProfileId)
    }
}
