package com.miberex.app

import android.os.Looper
import androidx.lifecycle.viewModelScope
import com.miberex.app.ui.SalahViewModel
import com.miberex.app.ui.TrackerUiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts MainActivity as Android does and runs the main looper while waiting on what the app shows.
 * Settings start from their reset state, since the DataStore outlives one test's application.
 */
class AppDriver(resetSettings: Boolean = true) {
    val app = RuntimeEnvironment.getApplication() as MibeRexApplication
    val container get() = app.container

    init {
        if (resetSettings) runBlocking { container.settings.resetAfterDelete() }
    }

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    val viewModel: SalahViewModel = activity.get().viewModel.also { model ->
        model.viewModelScope.launch { model.state.collect {} }
    }
    val state: TrackerUiState get() = viewModel.state.value

    /** Runs the main looper until [read] gives a value. */
    fun <T : Any> await(read: (TrackerUiState) -> T?): T = awaitMain({ "state is $state" }) { read(state) }

    /** Runs the main looper until the state shows [message], then clears it. */
    fun awaitMessage(message: String) {
        await { it.message?.takeIf { shown -> shown == message } ?: it.message?.let { shown -> error("Message: $shown") } }
        viewModel.consumeMessage()
    }

    /** Runs the main looper until [job] is done. */
    fun join(job: Job) = await { job.isCompleted.takeIf { it } }

    fun until(condition: (TrackerUiState) -> Boolean) = await { it.takeIf(condition) }
}

/** Runs the main looper, for up to thirty seconds, until [read] gives a value; [seen] describes a time-out. */
fun <T : Any> awaitMain(seen: () -> String, read: () -> T?): T {
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        read()?.let { return it }
        check(System.currentTimeMillis() < end) { "Timed out; ${seen()}" }
        Thread.sleep(5)
    }
}
