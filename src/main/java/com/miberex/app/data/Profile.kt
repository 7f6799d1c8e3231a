/*
 * A named tracking profile whose id keys DayRecord.profileId and the repository calls.
 */
package com.miberex.app.data

data class Profile(val id: String, val name: String, val createdAtMillis: Long)
