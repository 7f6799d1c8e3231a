/*
 * Theme choices; SettingsRepository stores the constant name and reads unknown names as SYSTEM.
 */
package com.miberex.app.data

enum class ThemeMode { SYSTEM, LIGHT, DARK }
