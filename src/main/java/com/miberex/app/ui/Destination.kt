/*
 * Lists the eleven values a NavigationState destination can take.
 */
package com.miberex.app.ui

enum class Destination {
    TODAY,
    HISTORY,
    SETTINGS,
    DAY_DETAIL,
    INSIGHTS,
    PDF_EXPORT,
    SECURE_TRANSFER,
    PROFILES,
    PERSONALIZATION,
    DATA_HEALTH,
    PRIVACY,
}
