/*
 * Five filter choices, one of which PreferenceState carries alongside its query.
 */
package com.miberex.app.ui

enum class HistoryFilter { ALL, COMPLETE, PARTIAL, MISSED, NOTES }
