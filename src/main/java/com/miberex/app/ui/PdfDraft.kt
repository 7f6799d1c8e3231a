/*
 * The default draft spans 30 days inclusive: from is now minus 29 days, to is now, and every
 * Prayer and the notes are included.
 */
package com.miberex.app.ui

import com.miberex.app.data.Prayer
import java.time.LocalDate

data class PdfDraft(
    val period: PdfPeriod = PdfPeriod.LAST_30_DAYS,
    val from: LocalDate = LocalDate.now().minusDays(29),
    val to: LocalDate = LocalDate.now(),
    val includedPrayers: Set<Prayer> = Prayer.entries.toSet(),
    val includeNotes: Boolean = true,
)
