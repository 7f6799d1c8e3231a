/*
 * Exposes a settings flow as a flow of active profile ids; each collection re-collects the source
 * through ActiveProfileCollector.
 */
package com.miberex.app.ui

import com.miberex.app.data.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ActiveProfileFlow(
    private val source: Flow<AppSettings>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(ActiveProfileCollector(collector))
    }
}
