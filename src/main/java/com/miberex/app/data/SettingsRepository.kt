/*
 * Persists app settings in a Preferences DataStore and exposes them as a flow of AppSettings. Each
 * setter runs one edit transaction, clamping or trimming values before storing them. The settings
 * flow reads keys back through toSettings, which gives every missing key a default and re-applies
 * the same limits, so out-of-range stored values still load within range.
 */
package com.miberex.app.data

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one store per process for this file name, shared by every SettingsRepository
 * instance.
 */
private val Context.settingsDataStore by preferencesDataStore(name = "salah_tracker_settings")

class SettingsRepository(private val context: Context) {
    val settings: Flow<AppSettings> = context.settingsDataStore.data
        // A store that cannot be read falls back to defaults; other errors propagate
        .catch { if (it is IOException) emit(emptyPreferences()) else throw it }
        .map { values -> toSettings(values) }

    suspend fun setOnboardingComplete(value: Boolean) = edit { it[ONBOARDING] = value }
    suspend fun setThemeMode(mode: ThemeMode) = edit { it[THEME] = mode.name }
    suspend fun setActiveProfile(profileId: String) = edit { it[ACTIVE_PROFILE] = profileId }
    suspend fun setReducedMotion(enabled: Boolean) = edit { it[REDUCED_MOTION] = enabled }
    suspend fun setAppLock(enabled: Boolean) = edit { it[APP_LOCK] = enabled }
    // Clamped to 0..30, so 45 is stored as 30 and -5 as 0.
    suspend fun setLockTimeout(minutes: Int) = edit { it[LOCK_TIMEOUT] = minutes.coerceIn(0, 30) }
    suspend fun setJournalPrompt(enabled: Boolean, prompt: String) = edit {
        it[JOURNAL_PROMPT_ENABLED] = enabled
        // Trimmed and cut to 120 characters; blank input stores DEFAULT_PROMPT rather than blank
        // text.
        val safePrompt = prompt.trim().take(120)
        it[JOURNAL_PROMPT] = if (safePrompt.isBlank()) DEFAULT_PROMPT else safePrompt
    }
    // Clamped to 0..31 days; 40 is stored as 31.
    suspend fun setMonthlyGoal(days: Int) = edit { it[MONTHLY_GOAL] = days.coerceIn(0, 31) }
    suspend fun setIncludeNotesInExports(include: Boolean) = edit { it[EXPORT_NOTES] = include }
    // Defaults to the current time in epoch milliseconds.
    suspend fun markSecureExported(atMillis: Long = System.currentTimeMillis()) = edit { it[LAST_SECURE_EXPORT] = atMillis }

    suspend fun resetAfterDelete() {
        // Clears every key in one transaction, then sets only onboarding complete, so all other
        // settings read back as their defaults.
        context.settingsDataStore.edit { preferences ->
            preferences.clear()
            preferences[ONBOARDING] = true
        }
    }

    // Each call is its own DataStore transaction, applied atomically to the stored preferences.
    private suspend fun edit(block: suspend (MutablePreferences) -> Unit) {
        context.settingsDataStore.edit(block)
    }

    // Fills defaults for missing keys: an unknown theme name reads as SYSTEM instead of throwing,
    // lock timeout defaults to 1 minute, a stored 90 reads as 30, and a blank stored prompt reads
    // as DEFAULT_PROMPT.
    private fun toSettings(values: Preferences): AppSettings =
        AppSettings(
            onboardingComplete = values[ONBOARDING] ?: false,
            themeMode = values[THEME]?.let { runCatching { ThemeMode.valueOf(it) }.getOrDefault(ThemeMode.SYSTEM) } ?: ThemeMode.SYSTEM,
            activeProfileId = values[ACTIVE_PROFILE] ?: "main",
            reducedMotion = values[REDUCED_MOTION] ?: false,
            appLockEnabled = values[APP_LOCK] ?: false,
            lockTimeoutMinutes = values[LOCK_TIMEOUT]?.coerceIn(0, 30) ?: 1,
            journalPromptEnabled = values[JOURNAL_PROMPT_ENABLED] ?: false,
            journalPrompt = values[JOURNAL_PROMPT]?.take(120)?.takeIf { it.isNotBlank() } ?: DEFAULT_PROMPT,
            monthlyGoalDays = values[MONTHLY_GOAL]?.coerceIn(0, 31) ?: 0,
            includeNotesInExports = values[EXPORT_NOTES] ?: true,
            lastSecureExportAtMillis = values[LAST_SECURE_EXPORT] ?: 0L,
        )

    // Key names are the on-disk identifiers; renaming one makes existing stored values unreadable
    // under the new key.
    private companion object {
        const val DEFAULT_PROMPT = "What would you like to remember about today?"
        val ONBOARDING = booleanPreferencesKey("onboarding_complete")
        val THEME = stringPreferencesKey("theme_mode")
        val ACTIVE_PROFILE = stringPreferencesKey("active_profile")
        val REDUCED_MOTION = booleanPreferencesKey("reduced_motion")
        val APP_LOCK = booleanPreferencesKey("app_lock")
        val LOCK_TIMEOUT = intPreferencesKey("lock_timeout_minutes")
        val JOURNAL_PROMPT_ENABLED = booleanPreferencesKey("journal_prompt_enabled")
        val JOURNAL_PROMPT = stringPreferencesKey("journal_prompt")
        val MONTHLY_GOAL = intPreferencesKey("monthly_goal_days")
        val EXPORT_NOTES = booleanPreferencesKey("export_notes")
        val LAST_SECURE_EXPORT = longPreferencesKey("last_secure_export")
    }
}
