/*
 * Splits the triple into profile and both bounding dates, then forwards every value of the
 * repository's range flow for them.
 */
package com.miberex.app.ui

import com.miberex.app.data.PrayerRepository
import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<Any?>.emitMonth(records: PrayerRepository, triple: Triple<String, LocalDate, LocalDate>) { val (profile, from, to) = triple; emitAll(records.observeRange(profile, from, to)) }
