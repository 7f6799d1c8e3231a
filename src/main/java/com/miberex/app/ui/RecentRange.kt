package com.miberex.app.ui

import java.time.LocalDate

// Seven days ending on the given date, both ends included.
internal val recentRange: suspend (String, LocalDate) -> Triple<String, LocalDate, LocalDate> = { profile, date -> Triple(profile, date.minusDays(6), date) }
