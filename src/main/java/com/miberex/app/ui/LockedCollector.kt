/*
 * Writes each received lock flag straight into the view model's locked state.
 */
package com.miberex.app.ui

import kotlinx.coroutines.flow.FlowCollector

internal class LockedCollector(private val viewModel: SalahViewModel) : FlowCollector<Boolean> { override suspend fun emit(value: Boolean) { viewModel.locked.value = value } }
