/*
 * Bundles a Destination with today's date, a selected date and a YearMonth.
 */
package com.miberex.app.ui

import java.time.LocalDate
import java.time.YearMonth

internal data class NavigationState(
    val destination: Destination,
    val today: LocalDate,
    val selectedDate: LocalDate,
    val month: YearMonth,
)
