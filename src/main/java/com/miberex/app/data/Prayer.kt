/*
 * The five daily prayers, each with a display label, a one-letter abbreviation and a time-of-day
 * period.
 */
package com.miberex.app.data

enum class Prayer(val label: String, val shortLabel: String, val period: String) {
    FAJR("Fajr", "F", "Dawn"),
    DHUHR("Dhuhr", "D", "Midday"),
    ASR("Asr", "A", "Afternoon"),
    MAGHRIB("Maghrib", "M", "Sunset"),
    ISHA("Isha", "I", "Night"),
}
