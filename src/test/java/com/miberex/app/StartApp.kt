package com.miberex.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The host's part, for the README's start command: Robolectric creates MibeRexApplication from the
 * manifest and takes MainActivity through create, start and resume; this prints what the app holds.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val state = AppDriver(resetSettings = false).until { it.profiles.isNotEmpty() }
        println("Active profile: ${state.activeProfile?.name} (${state.settings.activeProfileId})")
        println("Today ${state.today}: ${state.selectedRecord.completedCount} of 5 completed")
        state.selectedRecord.let { record -> println(com.miberex.app.data.Prayer.entries.joinToString { "${it.label}: ${record.stateFor(it)}" }) }
        println("Profiles: ${state.profiles.joinToString { "${it.name} (${it.id})" }}")
    }
}
