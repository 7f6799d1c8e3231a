/*
 * Forwards every value of the repository's range flow for the triple's profile and dates; the
 * dates passed in alone set the window.
 */
package com.miberex.app.ui

import com.miberex.app.data.PrayerRepository
import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<Any?>.emitRecent(records: PrayerRepository, triple: Triple<String, LocalDate, LocalDate>) { val (profile, from, to) = triple; emitAll(records.observeRange(profile, from, to)) }
