/*
 * Describes one PDF export: a date range plus options, defaulting to every prayer, with notes and
 * fixed labels.
 */
package com.miberex.app.pdf

import com.miberex.app.data.Prayer
import java.time.LocalDate

data class PdfExportRequest(
    val from: LocalDate,
    val to: LocalDate,
    val includedPrayers: Set<Prayer> = Prayer.entries.toSet(),
    val includeNotes: Boolean = true,
    val profileName: String = "My records",
    val title: String = "Prayer Record",
)
