package com.miberex.app.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Keep this the only DataStore for this file name; two active instances cannot share one file.
 */
private val Context.settingsDataStore by preferencesDataStore(name = "salah_tracker_settings")
