/*
 * Five period choices, with PdfDraft defaulting to LAST_30_DAYS and CUSTOM among them.
 */
package com.miberex.app.ui

enum class PdfPeriod { LAST_7_DAYS, LAST_30_DAYS, THIS_MONTH, THIS_YEAR, CUSTOM }
