/*
 * Pairs a list of profiles with a list of day records for archiving.
 */
package com.miberex.app.data

data class ArchiveSnapshot(val profiles: List<Profile>, val records: List<DayRecord>)
