/*
 * Forwards only the appLockEnabled field of each settings value to the wrapped collector, repeats
 * included.
 */
package com.miberex.app.ui

import com.miberex.app.data.AppSettings
import kotlinx.coroutines.flow.FlowCollector

internal class AppLockMapCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<AppSettings> { override suspend fun emit(value: AppSettings) { collector.emit(value.appLockEnabled) } }
