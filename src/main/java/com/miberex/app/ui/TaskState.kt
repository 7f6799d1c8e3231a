package com.miberex.app.ui

import com.miberex.app.data.DataHealth

/**
 * Internal, so the view model and the ui helpers in this module can create and read it.
 */
internal data class TaskState(
    val draft: PdfDraft,
    val generated: GeneratedExport?,
    val working: String?,
    val health: DataHealth?,
    val locked: Boolean,
    val message: String?,
)
