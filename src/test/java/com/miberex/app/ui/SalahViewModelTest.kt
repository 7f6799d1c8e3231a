/*
 * Drives SalahViewModel through AppDriver on a real Robolectric MainActivity and checks both the
 * UI state and the repository underneath. Actions return before their work is done, so every step
 * waits for a confirmation message or a state condition. stored reads what the repository actually
 * kept. The tests cover recording a day, notes and tags, navigation and summaries, history
 * filters, settings limits, profiles, data health, clearing everything and the app lock.
 */
package com.miberex.app.ui

import com.miberex.app.AppDriver
import com.miberex.app.data.DayRecord
import com.miberex.app.data.Prayer
import com.miberex.app.data.PrayerState
import com.miberex.app.data.ThemeMode
import java.time.LocalDate
import java.time.YearMonth
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class SalahViewModelTest {
    private val app = AppDriver()
    private val model = app.viewModel
    private val today = LocalDate.now()

    /**
     * Reads across all of a profile's records and gives null when the day has none.
     */
    private fun stored(date: LocalDate = today, profile: String = "main"): DayRecord? =
        runBlocking { app.container.records.allRecords(profile) }.firstOrNull { it.date == date }

    /**
     * Each listed prayer is toggled once in the repository, which on a day with no record marks it
     * completed.
     */
    private fun seed(date: LocalDate, vararg done: Prayer, profile: String = "main") = runBlocking {
        done.forEach { app.container.records.toggle(profile, date, it) }
    }

    @Test
    fun recordsADay() {
        // awaitMessage fails at once if a different message shows. It also clears the message, so
        // the next step cannot match a stale one.
        model.toggle(Prayer.FAJR); app.awaitMessage("Fajr completed")
        model.setPrayerState(Prayer.ASR, PrayerState.MISSED); app.awaitMessage("Asr marked missed")
        assertEquals(setOf(Prayer.ASR), stored()!!.missed)
        // Toggling a missed prayer makes it completed and takes it out of missed, as the final
        // assertions show.
        model.toggle(Prayer.ASR); app.awaitMessage("Asr completed")
        model.setPrayerState(Prayer.FAJR, PrayerState.NOT_RECORDED); app.awaitMessage("Fajr cleared")
        model.setPrayerState(Prayer.ISHA, PrayerState.COMPLETED); app.awaitMessage("Isha completed")
        // Toggling a completed prayer clears it, so Isha ends up not recorded.
        model.toggle(Prayer.ISHA); app.awaitMessage("Isha cleared")
        val record = stored()!!
        assertEquals(setOf(Prayer.ASR), record.completed)
        assertEquals(emptySet<Prayer>(), record.missed)
        app.until { it.selectedRecord.completed == setOf(Prayer.ASR) }
    }

    @Test
    fun keepsEditsSentAtOnce() {
        // The four edits start without waiting in between. The test expects none of them to undo
        // another; for example, saving the note keeps both toggles.
        listOf(model.toggle(Prayer.FAJR), model.toggle(Prayer.DHUHR), model.updateDailyNote("Calm day"), model.updateTags("Travel"))
            .forEach(app::join)
        val record = stored()!!
        assertEquals(setOf(Prayer.FAJR, Prayer.DHUHR), record.completed)
        assertEquals("Calm day" to listOf("Travel"), record.dailyNote to record.tags)
    }

    @Test
    fun storesNotesAndTags() {
        app.join(model.updateDailyNote("Calm day"))
        app.join(model.updatePrayerNote(Prayer.MAGHRIB, "At the mosque"))
        val tags = (1..10).joinToString(",") { "tag$it" }
        // Expected cleaning: trim, drop empty entries and the case-insensitive repeat "travel",
        // cut the 30 x's to 24, and keep at most eight tags, so tag7 to tag10 are dropped.
        app.join(model.updateTags(" Travel , ,travel,${"x".repeat(30)},$tags"))
        val record = app.await { state -> state.selectedRecord.takeIf { it.tags.isNotEmpty() } }
        assertEquals("Calm day", record.dailyNote)
        assertEquals(mapOf(Prayer.MAGHRIB to "At the mosque"), record.prayerNotes)
        assertEquals(listOf("Travel", "x".repeat(24)) + (1..6).map { "tag$it" }, record.tags)
        assertEquals(record.tags, stored()!!.tags)
    }

    @Test
    fun navigatesDaysAndMonthsAndSummarises() {
        seed(today, Prayer.FAJR)
        seed(today.minusDays(6), Prayer.FAJR, Prayer.ASR)
        seed(today.minusDays(7), Prayer.FAJR, Prayer.DHUHR, Prayer.ASR, Prayer.ISHA)
        val dates = listOf(today, today.minusDays(6), today.minusDays(7))
        val inMonth = dates.filter { YearMonth.from(it) == YearMonth.now() }.toSet()
        // Today has one completion and six days ago has two, making 3 for the last seven days; the
        // four completions seven days ago fall outside that window. The month map holds only dates
        // in the current month, which may leave out the older ones.
        val state = app.until { it.lastSevenCompleted == 3 && it.monthRecords.keys == inMonth }
        assertEquals(inMonth.size, state.monthlyRecordedDays)

        // A future day is selected first; the test only requires the later selection of six days
        // ago to end on its detail view with two completed.
        model.selectDay(today.plusDays(1))
        model.selectDay(today.minusDays(6))
        app.until { it.destination == Destination.DAY_DETAIL && it.selectedRecord.completedCount == 2 }
        model.back()
        app.until { it.destination == Destination.HISTORY }
        // The calendar is expected not to move past the current month, so next from the current
        // month stays put.
        model.nextMonth()
        app.until { it.calendarMonth == YearMonth.now() }
        // Previous, next, next ends on the current month because the second next is refused.
        model.previousMonth(); model.nextMonth(); model.nextMonth()
        assertEquals(YearMonth.now(), app.until { it.calendarMonth == YearMonth.now() }.calendarMonth)
        model.previousMonth()
        app.until { it.calendarMonth == YearMonth.now().minusMonths(1) }
    }

    @Test
    fun filtersHistory() {
        // Today is complete and tagged Travel, yesterday has only Fajr plus a note, and two days
        // ago has only a missed Isha, so each filter below picks a single day.
        seed(today, *Prayer.entries.toTypedArray())
        runBlocking { app.container.records.updateTags("main", today, listOf("Travel")) }
        seed(today.minusDays(1), Prayer.FAJR)
        runBlocking { app.container.records.updateDailyNote("main", today.minusDays(1), "Visited family") }
        runBlocking { app.container.records.setPrayerState("main", today.minusDays(2), Prayer.ISHA, PrayerState.MISSED) }
        app.until { it.filteredHistory.size == 3 }
        val expected = mapOf(
            HistoryFilter.COMPLETE to today, HistoryFilter.PARTIAL to today.minusDays(1),
            HistoryFilter.MISSED to today.minusDays(2), HistoryFilter.NOTES to today.minusDays(1),
        )
        expected.forEach { (filter, date) ->
            model.setHistoryFilter(filter)
            app.until { state -> state.filteredHistory.map { it.date } == listOf(date) }
        }
        model.setHistoryFilter(HistoryFilter.ALL)
        // The query is expected to be trimmed and matched regardless of case, against notes here
        // and against tags below.
        model.setHistoryQuery(" FAMILY ")
        app.until { state -> state.filteredHistory.map { it.date } == listOf(today.minusDays(1)) }
        model.setHistoryQuery("travel")
        app.until { state -> state.filteredHistory.map { it.date } == listOf(today) }
    }

    @Test
    fun keepsSettingsWithinBounds() {
        model.setTheme(ThemeMode.DARK)
        model.setReducedMotion(true)
        model.setLockTimeout(45)
        model.setJournalPrompt(true, "   ")
        model.setMonthlyGoal(40)
        model.setIncludeNotes(false)
        // Expected clamping: a 45-minute timeout becomes 30, a 40-day goal becomes 31, and a blank
        // prompt falls back to the default question checked below.
        val expected = app.state.settings.copy(
            themeMode = ThemeMode.DARK, reducedMotion = true, lockTimeoutMinutes = 30,
            journalPromptEnabled = true, monthlyGoalDays = 31, includeNotesInExports = false,
        )
        app.until { it.settings == expected }
        assertEquals("What would you like to remember about today?", expected.journalPrompt)
        // Negative values clamp up to 0.
        model.setLockTimeout(-3)
        model.setMonthlyGoal(-1)
        app.until { it.settings.lockTimeoutMinutes == 0 && it.settings.monthlyGoalDays == 0 }
        model.setLockTimeout(30)
        model.setMonthlyGoal(31)
        app.until { it.settings == expected }
        // A second driver that keeps settings reads the same values, so they were persisted and
        // not only held in memory.
        assertEquals(expected, AppDriver(resetSettings = false).until { it.settings == expected }.settings)
        // Turning notes off for exports also turns them off in the PDF draft.
        assertFalse(app.state.pdfDraft.includeNotes)
    }

    @Test
    fun keepsEachProfilesRecordsApart() {
        seed(today, Prayer.FAJR)
        // The name is expected to be trimmed, and the new profile becomes active with an empty
        // day.
        model.createProfile("  Amina  "); app.awaitMessage("Profile created")
        val amina = app.until { it.activeProfile?.name == "Amina" }.settings.activeProfileId
        app.until { it.selectedRecord.completed.isEmpty() }
        model.toggle(Prayer.ISHA); app.awaitMessage("Isha completed")
        assertEquals(setOf(Prayer.ISHA), stored(profile = amina)!!.completed)
        assertEquals(setOf(Prayer.FAJR), stored()!!.completed)

        model.deleteProfile("main"); app.awaitMessage("Profile deleted")
        model.deleteProfile(amina); app.awaitMessage("Profile deleted")
        // After both deletions only main remains and is active again with its own Fajr record, and
        // Amina's records are gone.
        val state = app.until { it.profiles.size == 1 && it.selectedRecord.profileId == "main" }
        assertEquals("main", state.activeProfile?.id)
        assertEquals(setOf(Prayer.FAJR), state.selectedRecord.completed)
        assertEquals(null, stored(profile = amina))
    }

    @Test
    fun reportsDataHealthAndDeletesOldRecords() {
        seed(today.minusDays(10), Prayer.FAJR)
        seed(today.minusDays(5), Prayer.FAJR)
        seed(today, Prayer.FAJR)
        seed(today.minusDays(10), Prayer.FAJR, profile = "other")
        model.navigate(Destination.DATA_HEALTH)
        val health = app.await { it.dataHealth }
        assertEquals("ok", health.databaseStatus)
        // Four records across two profiles, so the count is not limited to the active profile.
        assertEquals(4, health.recordCount)
        assertTrue(health.databaseBytes > 0)

        // Only main's record from ten days back is deleted. The record from five days back is not
        // before the cut-off, and the other profile's record is kept.
        model.deleteBefore(today.minusDays(5)); app.awaitMessage("1 old records deleted")
        // dataHealth refreshes later, so this waits for the count to change from 4.
        assertEquals(3, app.await { it.dataHealth?.takeIf { health -> health.recordCount != 4 } }.recordCount)
        assertEquals(null, stored(today.minusDays(10)))
        assertTrue(stored(today.minusDays(10), "other") != null)
    }

    @Test
    fun deletesAllButMainAndOnboarding() {
        seed(today, Prayer.FAJR)
        model.createProfile("Amina"); app.awaitMessage("Profile created")
        model.setTheme(ThemeMode.DARK)
        app.until { it.settings.themeMode == ThemeMode.DARK && it.profiles.size == 2 }
        model.clearAll(); app.awaitMessage("All local SalahNote data deleted")
        // Clearing removes records and extra profiles and resets the theme, yet keeps main active
        // and onboarding marked complete.
        val state = app.until { it.profiles.size == 1 && it.settings.themeMode == ThemeMode.SYSTEM }
        assertEquals(listOf("main"), state.profiles.map { it.id })
        assertEquals("main", state.settings.activeProfileId)
        assertTrue(state.settings.onboardingComplete)
        assertEquals(0, runBlocking { app.container.records.dataHealth() }.recordCount)
    }

    @Test
    fun locksAfterTheTimeout() {
        model.setAppLock(true)
        app.until { it.locked }
        model.unlock()
        app.until { !it.locked }
        // onStop and onResume tell the view model about backgrounding and resuming; with no time
        // passed, the app stays unlocked.
        app.activity.pause().stop()
        app.activity.start().resume()
        assertFalse(app.until { !it.locked }.locked)
        app.activity.pause().stop()
        // Moves Robolectric's system clock two minutes forward without waiting; this is expected
        // to pass the timeout left by the reset settings.
        ShadowSystemClock.advanceBy(2, TimeUnit.MINUTES)
        app.activity.start().resume()
        app.until { it.locked }
        model.unlock()
        app.until { !it.locked }

        // A new activity starts locked while the lock setting is on.
        assertTrue(AppDriver(resetSettings = false).until { it.locked }.locked)
        model.setAppLock(false)
        app.until { !it.locked && !it.settings.appLockEnabled }
    }
}
