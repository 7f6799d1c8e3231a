/*
 * Reports database status text, record count and database size in bytes.
 */
package com.miberex.app.data

data class DataHealth(val databaseStatus: String, val recordCount: Int, val databaseBytes: Long)
