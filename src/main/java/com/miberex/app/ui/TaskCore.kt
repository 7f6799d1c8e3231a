/*
 * Bundles draft, generated export, current work text and optional data health.
 */
package com.miberex.app.ui

import com.miberex.app.data.DataHealth

internal data class TaskCore(
    val draft: PdfDraft,
    val generated: GeneratedExport?,
    val working: String?,
    val health: DataHealth?
)
