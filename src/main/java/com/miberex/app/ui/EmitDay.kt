/*
 * Splits the profile-date pair and re-emits every value of that day's repository flow, suspending
 * until that flow ends.
 */
package com.miberex.app.ui

import com.miberex.app.data.PrayerRepository
import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<Any?>.emitDay(records: PrayerRepository, pair: Pair<String, LocalDate>) { val (profile, date) = pair; emitAll(records.observeDay(profile, date)) }
