/*
 * Maps one row of profiles, identified by its text id.
 */
package com.miberex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "profiles")
data class ProfileEntity(
    @PrimaryKey val id: String,
    val name: String,
    val createdAtMillis: Long,
)
