/*
 * Checks that a freshly created application seeds exactly one profile, with id main and name My
 * records.
 */
package com.miberex.app

import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startSeedsTheMainProfile() = runBlocking {
        val app = RuntimeEnvironment.getApplication() as MibeRexApplication
        // first suspends until the flow emits a non-empty list, so an early empty emission is
        // skipped instead of failing the assertion.
        val profiles = app.container.records.observeProfiles().first { it.isNotEmpty() }
        assertEquals(listOf("main" to "My records"), profiles.map { it.id to it.name })
    }
}
