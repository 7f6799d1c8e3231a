/*
 * Private to this file, its three names mirror the first three Destination entries.
 */
package com.miberex.app.ui

private enum class NavMark {
    TODAY,
    HISTORY,
    SETTINGS,
}
