package com.miberex.app.ui

import com.miberex.app.data.AppSettings
import com.miberex.app.data.Profile

/**
 * Passes settings, profiles, query and filter positionally; callers must keep this order.
 */
internal object PreferenceStateFunction : suspend (AppSettings, List<Profile>, String, HistoryFilter) -> PreferenceState { override suspend fun invoke(settings: AppSettings, profiles: List<Profile>, query: String, filter: HistoryFilter): PreferenceState = PreferenceState(settings, profiles, query, filter) }
