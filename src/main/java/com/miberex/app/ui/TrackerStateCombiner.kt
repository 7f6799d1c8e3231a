package com.miberex.app.ui

/**
 * Flattens navigation, record, preference and task states into one TrackerUiState by position, so
 * argument order must match that constructor's parameter order.
 */
internal fun combineTrackerState(
    nav: NavigationState,
    data: RecordState,
    prefs: PreferenceState,
    tasks: TaskState
) = TrackerUiState(
    nav.destination,
    nav.today,
    nav.selectedDate,
    data.selected,
    nav.month,
    data.month,
    data.recent,
    data.all,
    prefs.profiles,
    prefs.settings,
    prefs.query,
    prefs.filter,
    tasks.draft,
    tasks.generated,
    tasks.working,
    tasks.health,
    tasks.locked,
    tasks.message
)
