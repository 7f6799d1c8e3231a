/*
 * Groups AppSettings and the Profile list with a query string and one HistoryFilter.
 */
package com.miberex.app.ui

import com.miberex.app.data.AppSettings
import com.miberex.app.data.Profile

internal data class PreferenceState(
    val settings: AppSettings,
    val profiles: List<Profile>,
    val query: String,
    val filter: HistoryFilter,
)
