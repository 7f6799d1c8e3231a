/*
 * Profile id that DayRecord uses when none is given.
 */
package com.miberex.app.data

const val DEFAULT_PROFILE_ID = "main"
