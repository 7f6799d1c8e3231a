/*
 * Each collect starts a new upstream collection and emits the app-lock flag of every settings
 * value, in order.
 */
package com.miberex.app.ui

import com.miberex.app.data.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppLockFlow(private val upstream: Flow<AppSettings>) : Flow<Boolean> { override suspend fun collect(collector: FlowCollector<Boolean>) { upstream.collect(AppLockMapCollector(collector)) } }
