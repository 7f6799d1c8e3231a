package com.miberex.app.ui

import com.miberex.app.data.DataHealth

/**
 * Maps its four arguments one-to-one onto a TaskCore, renaming export to generated and activeWork
 * to working.
 */
private fun buildTaskCore(
    draft: PdfDraft,
    export: GeneratedExport?,
    activeWork: String?,
    health: DataHealth?
) = TaskCore(
    draft = draft,
    generated = export,
    working = activeWork,
    health = health
)
