/*
 * Pairs the profile with the month's first and last day, e.g. April: 1 to 30.
 */
package com.miberex.app.ui

import java.time.LocalDate
import java.time.YearMonth

internal val monthRange: suspend (String, YearMonth) -> Triple<String, LocalDate, LocalDate> = { profile, month -> Triple(profile, month.atDay(1), month.atEndOfMonth()) }
