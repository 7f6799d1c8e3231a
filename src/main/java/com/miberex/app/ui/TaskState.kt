package com.miberex.app.ui

import com.miberex.app.data.DataHealth

/**
 * File-private, so only code in this file can create or read it.
 */
private data class TaskState(
    val draft: PdfDraft,
    val generated: GeneratedExport?,
    val working: String?,
    val health: DataHealth?,
    val locked: Boolean,
    val message: String?,
)
