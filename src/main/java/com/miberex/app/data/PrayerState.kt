/*
 * Per-prayer status that DayRecord.stateFor derives from its completed and missed sets.
 */
package com.miberex.app.data

enum class PrayerState { NOT_RECORDED, COMPLETED, MISSED }
