package com.miberex.app.ui

import com.miberex.app.data.DayRecord
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// Forwards every record of the given profile to this collector.
private suspend fun FlowCollector<List<DayRecord>>.emitProfileRecords(model: SalahViewModel, profile: String) {
    // Suspends until the repository flow completes.
    emitAll(model.records.observeAll(profile))
}
