/*
 * Holds user preferences with their defaults. The default activeProfileId "main" matches the
 * profile that AppContainer upserts at startup, so a fresh install points at an existing profile.
 */
package com.miberex.app.data

data class AppSettings(val onboardingComplete: Boolean = true, val themeMode: ThemeMode = ThemeMode.SYSTEM, val activeProfileId: String = "main", val reducedMotion: Boolean = false, val appLockEnabled: Boolean = false, val lockTimeoutMinutes: Int = 1, val journalPromptEnabled: Boolean = false, val journalPrompt: String = "What would you like to remember about today?", val monthlyGoalDays: Int = 0, val includeNotesInExports: Boolean = true, val lastSecureExportAtMillis: Long = 0)
