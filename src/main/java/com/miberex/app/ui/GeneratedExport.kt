/*
 * Pairs a produced file with its MIME type, suggested name, title and secure flag (false by
 * default).
 */
package com.miberex.app.ui

import java.io.File

data class GeneratedExport(
    val file: File,
    val mimeType: String,
    val suggestedName: String,
    val title: String,
    val secure: Boolean = false,
)
