/*
 * Suspending function object that packs destination, today, selected date and month, in that
 * argument order, into one NavigationState.
 */
package com.miberex.app.ui

import java.time.LocalDate
import java.time.YearMonth

internal object NavigationStateFunction : suspend (Destination, LocalDate, LocalDate, YearMonth) -> NavigationState { override suspend fun invoke(destination: Destination, today: LocalDate, selectedDate: LocalDate, month: YearMonth): NavigationState = NavigationState(destination, today, selectedDate, month) }
