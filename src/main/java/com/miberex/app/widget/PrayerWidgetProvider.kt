/*
 * Drives a home-screen widget that shows today's five prayer states for the active profile and
 * lets a tap on a prayer toggle it. A tap sends this provider a broadcast carrying ACTION_TOGGLE
 * and the prayer name. onReceive then toggles today's record and redraws every widget instance
 * through update. update reads the active profile from settings, takes one snapshot of today's
 * record, and builds one RemoteViews per widget id. Both broadcast paths run their work on the
 * shared IO scope under goAsync, and finish the pending result in finally so the broadcast is
 * released even if the work throws.
 */
package com.miberex.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.miberex.app.R
import com.miberex.app.MibeRexApplication
import com.miberex.app.data.Prayer
import com.miberex.app.data.PrayerState
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class PrayerWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        super.onUpdate(context, manager, ids)
        // goAsync keeps the broadcast alive past this method's return while the coroutine runs.
        val pendingResult = goAsync()
        scope.launch {
            try { update(context, manager, ids) } finally { pendingResult.finish() }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // The call to super keeps standard widget broadcasts working; only toggle taps go further
        // here.
        if (intent.action != ACTION_TOGGLE) return
        val prayerName = intent.getStringExtra(EXTRA_PRAYER) ?: return
        // A missing or unknown prayer name becomes null through runCatching, and the tap is
        // dropped instead of crashing the receiver.
        val prayer = runCatching { Prayer.valueOf(prayerName) }.getOrNull() ?: return
        val pendingResult = goAsync()
        scope.launch {
            try {
                val app = context.applicationContext as MibeRexApplication
                // first() takes the current settings snapshot once; the flow is not kept open.
                val profileId = app.container.settings.settings.first().activeProfileId
                app.container.records.toggle(profileId, LocalDate.now(), prayer)
                val manager = AppWidgetManager.getInstance(context)
                val ids = manager.getAppWidgetIds(ComponentName(context, PrayerWidgetProvider::class.java))
                // Every instance is redrawn, because the toggle changes the day record that all of
                // them display.
                update(context, manager, ids)
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        // Shared across all provider instances so work outlives a single broadcast.
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        fun requestUpdate(context: Context) {
            // This path is fire-and-forget with no pending result, and it uses the application
            // context so the launched work does not hold the caller.
            scope.launch { update(context.applicationContext) }
        }

        suspend fun update(
            context: Context,
            manager: AppWidgetManager = AppWidgetManager.getInstance(context),
            ids: IntArray = manager.getAppWidgetIds(ComponentName(context, PrayerWidgetProvider::class.java))
        ) {
            val app = context.applicationContext as MibeRexApplication
            val profileId = app.container.settings.settings.first().activeProfileId
            // The record is read once for the device's current date, so a widget drawn before
            // midnight keeps showing that day until it is next updated.
            val record = app.container.records.observeDay(profileId, LocalDate.now()).first()
            ids.forEach { widgetId ->
                val views = RemoteViews(context.packageName, R.layout.salah_tracker_widget)
                views.setTextViewText(R.id.widget_progress, "${record.completedCount} of 5 today")
                prayerViews.forEach { (prayer, viewId) ->
                    val state = record.stateFor(prayer)
                    val label = when (state) {
                        PrayerState.COMPLETED -> "✓ ${prayer.label}"
                        PrayerState.MISSED -> "– ${prayer.label}"
                        PrayerState.NOT_RECORDED -> prayer.label
                    }
                    views.setTextViewText(viewId, label)
                    views.setInt(viewId, "setBackgroundResource", when (state) {
                        PrayerState.COMPLETED -> R.drawable.widget_prayer_done
                        PrayerState.MISSED -> R.drawable.widget_prayer_missed
                        PrayerState.NOT_RECORDED -> R.drawable.widget_prayer_neutral
                    })
                    val intent = Intent(context, PrayerWidgetProvider::class.java).apply {
                        action = ACTION_TOGGLE
                        putExtra(EXTRA_PRAYER, prayer.name)
                    }
                    // The request code differs per prayer, for example 102 for ordinal 2.
                    // PendingIntents that differ only in extras and share a request code are
                    // treated as one. With FLAG_UPDATE_CURRENT, every button would then toggle
                    // whichever prayer was bound last.
                    val pendingIntent = PendingIntent.getBroadcast(
                        context,
                        prayer.ordinal + 100,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    views.setOnClickPendingIntent(viewId, pendingIntent)
                }
                manager.updateAppWidget(widgetId, views)
            }
        }

        private const val ACTION_TOGGLE = "com.miberex.app.widget.TOGGLE"
        private const val EXTRA_PRAYER = "prayer"
        /**
         * Only these five prayers get a view, which matches the fixed "of 5" progress text.
         */
        private val prayerViews = mapOf(
            Prayer.FAJR to R.id.widget_fajr,
            Prayer.DHUHR to R.id.widget_dhuhr,
            Prayer.ASR to R.id.widget_asr,
            Prayer.MAGHRIB to R.id.widget_maghrib,
            Prayer.ISHA to R.id.widget_isha
        )
    }
}
