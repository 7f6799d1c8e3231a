/*
 * Checks the home-screen widget through Robolectric's widget manager shadow. An update broadcast
 * draws today's main record, a tap on a prayer toggles it and redraws every bound widget, and a
 * change made in the app redraws the widget as well. Views are polled with awaitMain until they
 * show the expected text.
 */
package com.miberex.app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.widget.TextView
import com.miberex.app.AppDriver
import com.miberex.app.MibeRexApplication
import com.miberex.app.awaitMain
import com.miberex.app.R
import com.miberex.app.data.Prayer
import com.miberex.app.data.PrayerState
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrayerWidgetProviderTest {
    private val app = RuntimeEnvironment.getApplication() as MibeRexApplication
    private val records = app.container.records
    private val manager = shadowOf(AppWidgetManager.getInstance(app))
    private val provider = ComponentName(app, PrayerWidgetProvider::class.java)
    private val today = LocalDate.now()

    /**
     * The safe call lets awaitLabel keep polling while the widget has no view yet.
     */
    private fun view(widget: Int, id: Int) = manager.getViewFor(widget)?.findViewById<TextView>(id)

    /** Waits for the widget's view to show [text], and [color] where one is given. */
    private fun awaitLabel(widget: Int, id: Int, text: String, color: Int? = null): TextView = awaitMain({ "widget shows ${view(widget, id)?.text}" }) {
        view(widget, id)?.takeIf { it.text.toString() == text && (color == null || colorOf(it) == color) }
    }

    /**
     * Colours are only compared with each other, so their exact values do not matter.
     */
    private fun colorOf(view: TextView) = (view.background as GradientDrawable).color!!.defaultColor

    @Test
    fun drawsTodayAndTogglesOnTap() {
        runBlocking {
            records.toggle("main", today, Prayer.FAJR)
            records.setPrayerState("main", today, Prayer.ASR, PrayerState.MISSED)
        }
        manager.bindAppWidgetId(1, provider)
        manager.bindAppWidgetId(2, provider)
        // The update names widget 1 only; widget 2 is drawn later by the redraw that follows the
        // tap.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(1)))
        // Only completed prayers count toward progress, so the missed Asr adds nothing.
        awaitLabel(1, R.id.widget_progress, "1 of 5 today")
        val done = colorOf(awaitLabel(1, R.id.widget_fajr, "✓ Fajr"))
        val missed = colorOf(awaitLabel(1, R.id.widget_asr, "– Asr"))
        val neutral = colorOf(awaitLabel(1, R.id.widget_isha, "Isha"))
        // Completed, missed and unrecorded prayers must have three different background colours,
        // in addition to the ✓ and – prefixes.
        assertEquals(3, setOf(done, missed, neutral).size)

        view(1, R.id.widget_isha)!!.performClick()
        awaitLabel(1, R.id.widget_isha, "✓ Isha", done)
        awaitLabel(2, R.id.widget_progress, "2 of 5 today")
        // Both toggles land on the single main record for today.
        assertEquals(setOf(Prayer.FAJR, Prayer.ISHA), runBlocking { records.allRecords("main") }.single().completed)

        // An unknown prayer name must change nothing. With no state to wait for, the looper is
        // idled and given a fixed pause before the check.
        app.sendBroadcast(Intent("com.miberex.app.widget.TOGGLE").setComponent(provider).putExtra("prayer", "NOON"))
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(200)
        assertEquals(setOf(Prayer.FAJR, Prayer.ISHA), runBlocking { records.allRecords("main") }.single().completed)
    }

    @Test
    fun redrawsAfterAChangeInTheApp() {
        manager.bindAppWidgetId(3, provider)
        // The activity's factory passes a callback that calls requestUpdate, so widget 3, which
        // never received an update broadcast, is drawn only by that callback.
        AppDriver().viewModel.toggle(Prayer.MAGHRIB)
        awaitLabel(3, R.id.widget_maghrib, "✓ Maghrib")
        awaitLabel(3, R.id.widget_progress, "1 of 5 today")
    }
}
