/*
 * Holds the state and actions of a prayer-tracking screen flow: navigation, daily prayer records,
 * history, settings, profiles, exports and the app lock. Private mutable flows hold the selected
 * view, dates, filters and export work. They are merged with the stored settings and the
 * repository's record streams into one TrackerUiState. User actions launch coroutines that write
 * through the repositories, so the UI updates when the observed flows emit again. Writes to prayer
 * state, restores and full deletes also call onRecordsChanged, and most actions post a one-off
 * message that the UI clears with consumeMessage.
 */
package com.miberex.app.ui

import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.miberex.app.data.AppSettings
import com.miberex.app.data.DataHealth
import com.miberex.app.data.Prayer
import com.miberex.app.data.PrayerRepository
import com.miberex.app.data.PrayerState
import com.miberex.app.data.SettingsRepository
import com.miberex.app.data.ThemeMode
import com.miberex.app.export.CsvExporter
import com.miberex.app.export.SecureArchiveManager
import com.miberex.app.pdf.PdfExportRequest
import com.miberex.app.pdf.PdfExporter
import com.miberex.app.pdf.PdfFileManager
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
class SalahViewModel(
    internal val records: PrayerRepository,
    private val settingsRepository: SettingsRepository,
    private val pdfExporter: PdfExporter,
    private val pdfFiles: PdfFileManager,
    private val csvExporter: CsvExporter,
    private val secureArchives: SecureArchiveManager,
    private val onRecordsChanged: () -> Unit
) : ViewModel() {

    private val destination = MutableStateFlow(Destination.TODAY)
    private val today = MutableStateFlow(LocalDate.now())
    private val selectedDate = MutableStateFlow(LocalDate.now())
    private val month = MutableStateFlow(YearMonth.now())
    private val message = MutableStateFlow<String?>(null)
    private val query = MutableStateFlow("")
    private val filter = MutableStateFlow(HistoryFilter.ALL)
    private val pdfDraft = MutableStateFlow(PdfDraft())
    private val generatedExport = MutableStateFlow<GeneratedExport?>(null)
    /**
     * Label of the export or restore in progress, or null when idle. Every export and restore path
     * sets it back to null on both success and failure.
     */
    private val working = MutableStateFlow<String?>(null)
    private val health = MutableStateFlow<DataHealth?>(null)
    /**
     * Locked until the stored settings are read, since the defaults say nothing of the app lock.
     */
    internal val locked = MutableStateFlow(true)
    /**
     * Uses the monotonic elapsed clock, so changing the device's wall clock cannot shorten or
     * stretch the lock timeout. It starts at construction time and is reset by onAppBackgrounded
     * and unlock.
     */
    private var backgroundedAt = SystemClock.elapsedRealtime()

    /**
     * Starts eagerly with AppSettings() defaults. Until the store emits, settings.value, which
     * many actions read for the active profile, returns those defaults.
     */
    private val settings = settingsRepository.settings.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        AppSettings()
    )
    /**
     * Emits only when the profile id changes, so other settings edits do not restart the record
     * queries below.
     */
    private val activeProfileId = settings.map { it.activeProfileId }.distinctUntilChanged()
    private val profiles = records.observeProfiles()

    /**
     * flatMapLatest cancels the previous day query whenever the profile or selected date changes,
     * so only the current pair is observed.
     */
    private val selectedRecord = combine(activeProfileId, selectedDate) { profileId, date ->
        profileId to date
    }.flatMapLatest { (profileId, date) -> records.observeDay(profileId, date) }
    /**
     * associateBy keys records by date; if two records share a date, the later one in the list
     * wins.
     */
    private val monthRecords = combine(activeProfileId, month, monthRange).flatMapLatest { (profileId, from, to) ->
        records.observeRange(profileId, from, to)
    }.map { values -> values.associateBy { it.date } }
    /**
     * 6 days back plus today gives the 7-day window that lastSevenCompleted sums.
     */
    private val recent = combine(activeProfileId, today, recentRange).flatMapLatest { (profileId, from, to) ->
        records.observeRange(profileId, from, to)
    }
    /**
     * Streams every record of the active profile and is restarted on each profile switch.
     */
    private val all = activeProfileId.flatMapLatest { profileId -> records.observeAll(profileId) }

    /**
     * The UI state is built in layers of small combines. Each one emits only after all of its
     * sources have produced a value.
     */
    private val navigation = combine(destination, today, selectedDate, month) {
            dest, currentDay, selected, selectedMonth ->
        NavigationState(dest, currentDay, selected, selectedMonth)
    }
    private val recordState = combine(selectedRecord, monthRecords, recent, all) {
            selectedValue, monthlyValue, recentValue, allValue ->
        RecordState(selectedValue, monthlyValue, recentValue, allValue)
    }
    private val preferences = combine(settings, profiles, query, filter) { current, profileList, q, historyFilter ->
        PreferenceState(current, profileList, q, historyFilter)
    }
    private val taskCore = combine(pdfDraft, generatedExport, working, health) {
            draft, export, workingLabel, healthValue ->
        TaskCore(draft, export, workingLabel, healthValue)
    }
    private val task = combine(taskCore, locked, message) { core, isLocked, messageText ->
        buildTaskState(core, isLocked, messageText)
    }
    /**
     * Upstream collection stops 5 seconds after the last subscriber leaves, so a brief
     * configuration change does not restart the queries. Before the first emission, collectors see
     * the TrackerUiState() default.
     */
    val state: StateFlow<TrackerUiState> = combine(navigation, recordState, preferences, task) {
            navigationValue, recordValue, preferenceValue, taskValue ->
        combineTrackerState(navigationValue, recordValue, preferenceValue, taskValue)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), TrackerUiState())

    init {
        // Locks when the stored app lock is turned on, and unlocks when it is turned off. It reads the
        // store itself, not `settings`, whose first value is the defaults.
        viewModelScope.launch { AppLockFlow(settingsRepository.settings).distinctUntilChanged().collect(LockedCollector(this@SalahViewModel)) }
        // Keeps the export draft in step with the stored notes preference.
        viewModelScope.launch {
            // setIncludeNotes also writes this field directly, so the draft changes at once and
            // again when the store confirms the new value.
            settings.map { it.includeNotesInExports }.distinctUntilChanged().collect { include ->
                pdfDraft.value = pdfDraft.value.copy(includeNotes = include)
            }
        }
    }

    /**
     * Opening TODAY snaps the selection back to today. Opening DATA_HEALTH reloads the health
     * figures each time.
     */
    fun navigate(target: Destination) {
        destination.value = target
        if (target == Destination.TODAY) selectedDate.value = today.value
        if (target == Destination.DATA_HEALTH) refreshDataHealth()
    }

    /**
     * Top-level screens fall back to TODAY, and day detail and insights fall back to HISTORY.
     * Every other destination returns to SETTINGS.
     */
    fun back() {
        destination.value = when (destination.value) {
            Destination.TODAY, Destination.HISTORY, Destination.SETTINGS -> Destination.TODAY
            Destination.DAY_DETAIL, Destination.INSIGHTS -> Destination.HISTORY
            else -> Destination.SETTINGS
        }
    }

    fun previousMonth() { month.value = month.value.minusMonths(1) }
    /**
     * Forward paging stops at the current month; backward paging has no lower bound.
     */
    fun nextMonth() { if (month.value < YearMonth.from(today.value)) month.value = month.value.plusMonths(1) }
    fun showCurrentMonth() { month.value = YearMonth.from(today.value) }

    fun selectDay(date: LocalDate) {
        // Future days are ignored. Picking today shows the TODAY screen rather than the day
        // detail.
        if (date.isAfter(today.value)) return
        selectedDate.value = date
        destination.value = if (date == today.value) Destination.TODAY else Destination.DAY_DETAIL
    }

    fun toggle(prayer: Prayer) = viewModelScope.launch {
        // The profile and date are read before the suspending repository call. A selection change
        // while the write is pending therefore does not move the write to another day.
        val profileId = settings.value.activeProfileId
        val date = selectedDate.value
        val updated = records.toggle(profileId, date, prayer)
        onRecordsChanged()
        // The message is chosen from the record the repository returns, not from the state before
        // the toggle.
        message.value = if (prayer in updated.completed) "${prayer.label} completed" else "${prayer.label} cleared"
    }

    fun setPrayerState(prayer: Prayer, value: PrayerState) = viewModelScope.launch {
        val profileId = settings.value.activeProfileId
        val date = selectedDate.value
        records.setPrayerState(profileId, date, prayer, value)
        onRecordsChanged()
        message.value = when (value) {
            PrayerState.COMPLETED -> "${prayer.label} completed"
            PrayerState.MISSED -> "${prayer.label} marked missed"
            PrayerState.NOT_RECORDED -> "${prayer.label} cleared"
        }
    }

    /**
     * Unlike the prayer-state writes, the note and tag updates below do not call onRecordsChanged.
     */
    fun updateDailyNote(note: String) = viewModelScope.launch {
        val profileId = settings.value.activeProfileId
        val date = selectedDate.value
        records.updateDailyNote(profileId, date, note)
    }

    fun updatePrayerNote(prayer: Prayer, note: String) = viewModelScope.launch {
        val profileId = settings.value.activeProfileId
        val date = selectedDate.value
        records.updatePrayerNote(profileId, date, prayer, note)
    }

    fun updateTags(value: String) = viewModelScope.launch {
        val profileId = settings.value.activeProfileId
        val date = selectedDate.value
        // The raw string is split on commas with no trimming here. For example, "fajr, travel"
        // gives "fajr" and " travel", and an empty string gives a single empty tag.
        records.updateTags(profileId, date, value.split(','))
    }

    /**
     * Queries longer than 80 characters are cut to their first 80.
     */
    fun setHistoryQuery(value: String) { query.value = value.take(80) }
    fun setHistoryFilter(value: HistoryFilter) { filter.value = value }

    fun finishOnboarding() = viewModelScope.launch { settingsRepository.setOnboardingComplete(true) }
    fun setTheme(mode: ThemeMode) = viewModelScope.launch { settingsRepository.setThemeMode(mode) }
    fun setReducedMotion(enabled: Boolean) = viewModelScope.launch { settingsRepository.setReducedMotion(enabled) }
    fun setAppLock(enabled: Boolean) = viewModelScope.launch { settingsRepository.setAppLock(enabled) }
    fun setLockTimeout(minutes: Int) = viewModelScope.launch { settingsRepository.setLockTimeout(minutes) }
    /**
     * The default prompt is read from settings.value when the function is called, so toggling
     * alone keeps the stored prompt.
     */
    fun setJournalPrompt(enabled: Boolean, prompt: String = settings.value.journalPrompt) = viewModelScope.launch {
        settingsRepository.setJournalPrompt(enabled, prompt)
    }
    fun setMonthlyGoal(days: Int) = viewModelScope.launch { settingsRepository.setMonthlyGoal(days) }
    fun setIncludeNotes(include: Boolean) = viewModelScope.launch {
        settingsRepository.setIncludeNotesInExports(include)
        pdfDraft.value = pdfDraft.value.copy(includeNotes = include)
    }

    fun selectProfile(profileId: String) = viewModelScope.launch {
        settingsRepository.setActiveProfile(profileId)
        // The selection returns to today after the switch, so the new profile does not open on a
        // day chosen under the old one.
        selectedDate.value = today.value
    }

    fun createProfile(name: String) = viewModelScope.launch {
        val profile = records.createProfile(name)
        settingsRepository.setActiveProfile(profile.id)
        message.value = "Profile created"
    }

    fun deleteProfile(profileId: String) = viewModelScope.launch {
        records.deleteProfile(profileId)
        // Checked after the delete. Only removing the active profile moves the selection to
        // "main".
        if (settings.value.activeProfileId == profileId) {
            settingsRepository.setActiveProfile("main")
        }
        message.value = "Profile deleted"
    }

    /**
     * Does nothing while the calendar day is unchanged. On a new day, the selection follows only
     * if it was on the old today. The month view jumps to the current month, and the export range
     * is recomputed for its period while keeping the chosen prayers and the notes flag.
     */
    fun refreshForToday() {
        val currentDay = LocalDate.now()
        if (currentDay == today.value) return
        val wasToday = selectedDate.value == today.value
        today.value = currentDay
        if (wasToday) selectedDate.value = currentDay
        month.value = YearMonth.from(currentDay)
        pdfDraft.value = defaultPdfDraft(pdfDraft.value.period, currentDay).copy(
            includedPrayers = pdfDraft.value.includedPrayers,
            includeNotes = pdfDraft.value.includeNotes
        )
    }

    fun setPdfPeriod(period: PdfPeriod) {
        pdfDraft.value = defaultPdfDraft(period, today.value).copy(
            includedPrayers = pdfDraft.value.includedPrayers,
            includeNotes = pdfDraft.value.includeNotes
        )
    }
    fun setPdfFrom(date: LocalDate) {
        // Keeps from no later than to. For example, with from on the 1st and to on the 10th,
        // setting from to the 15th also moves to to the 15th.
        pdfDraft.value = pdfDraft.value.copy(period = PdfPeriod.CUSTOM, from = date, to = maxOf(date, pdfDraft.value.to))
    }
    fun setPdfTo(date: LocalDate) {
        // Mirrors setPdfFrom by pulling from back when the new end is earlier, and marks the range
        // CUSTOM.
        pdfDraft.value = pdfDraft.value.copy(period = PdfPeriod.CUSTOM, from = minOf(date, pdfDraft.value.from), to = date)
    }
    fun togglePdfPrayer(prayer: Prayer) {
        val current = pdfDraft.value.includedPrayers
        // The last remaining prayer cannot be removed, because the else branch runs instead. This
        // keeps at least one prayer in the export.
        val next = if (prayer in current && current.size > 1) {
            current - prayer
        } else {
            current + prayer
        }
        pdfDraft.value = pdfDraft.value.copy(includedPrayers = next)
    }

    fun generatePdf() = viewModelScope.launch {
        val draft = pdfDraft.value
        working.value = "Creating PDF"
        // The range check is inclusive at both ends, matching the from..to of the draft.
        val allRecords = records.allRecords(settings.value.activeProfileId)
            .filter { it.date in draft.from..draft.to }
        val result = pdfExporter.generate(
            PdfExportRequest(
                from = draft.from,
                to = draft.to,
                includedPrayers = draft.includedPrayers,
                includeNotes = draft.includeNotes,
                profileName = state.value.activeProfile?.name ?: "My records"
            ),
            allRecords
        )
        // On success the file waits in generatedExport until saveGenerated or dismissGenerated. On
        // failure only a message is shown.
        result.fold(
            onSuccess = { file ->
                val name = "salahnote-${draft.from}-${draft.to}.pdf"
                generatedExport.value = GeneratedExport(file, "application/pdf", name, "PDF ready")
            },
            onFailure = { message.value = it.message ?: "Could not create the PDF." }
        )
        working.value = null
    }

    fun generateCsv() = viewModelScope.launch {
        val draft = pdfDraft.value
        working.value = "Creating CSV"
        csvExporter.generate(
            from = draft.from,
            to = draft.to,
            records = records.allRecords(settings.value.activeProfileId),
            includedPrayers = draft.includedPrayers,
            includeNotes = draft.includeNotes
        ).fold(
            onSuccess = { file ->
                val name = "salahnote-${draft.from}-${draft.to}.csv"
                generatedExport.value = GeneratedExport(file, "text/csv", name, "CSV ready")
            },
            onFailure = { message.value = it.message ?: "Could not create the CSV." }
        )
        working.value = null
    }

    fun createSecureArchive(passphrase: String) = viewModelScope.launch {
        working.value = "Encrypting archive"
        // snapshot() takes no profile id. The passphrase is handed over as a char array.
        secureArchives.create(records.snapshot(), passphrase.toCharArray()).fold(
            onSuccess = { file ->
                generatedExport.value = GeneratedExport(
                    file = file,
                    mimeType = "application/octet-stream",
                    suggestedName = "salahnote-v10.stx",
                    title = "Encrypted archive ready",
                    secure = true
                )
            },
            onFailure = { message.value = it.message ?: "Could not create the encrypted archive." }
        )
        working.value = null
    }

    fun restoreSecureArchive(uri: Uri, passphrase: String) = viewModelScope.launch {
        working.value = "Restoring archive"
        // On a failed read, the status label is cleared before the early return, since the final
        // reset below is skipped.
        val snapshot = secureArchives.read(uri, passphrase.toCharArray()).getOrElse {
            message.value = "Could not restore: ${it.message ?: "check the passphrase"}"
            working.value = null
            return@launch
        }
        records.restore(snapshot)
        // After a restore, the first profile in the snapshot becomes active, or "main" when the
        // snapshot has none.
        settingsRepository.setActiveProfile(snapshot.profiles.firstOrNull()?.id ?: "main")
        onRecordsChanged()
        message.value = "Local archive restored"
        working.value = null
    }

    fun saveGenerated(uri: Uri) = viewModelScope.launch {
        // Does nothing when no export is pending. The pending export is cleared only after a
        // successful save, so a failed save can be retried.
        val export = generatedExport.value ?: return@launch
        pdfFiles.save(export.file, uri).fold(
            onSuccess = {
                if (export.secure) settingsRepository.markSecureExported()
                message.value = "Saved to your chosen location"
                generatedExport.value = null
            },
            onFailure = { message.value = "Could not save the file." }
        )
    }

    fun dismissGenerated() { generatedExport.value = null }

    fun refreshDataHealth() = viewModelScope.launch {
        health.value = records.dataHealth()
    }

    fun deleteBefore(date: LocalDate) = viewModelScope.launch {
        val deleted = records.deleteBefore(settings.value.activeProfileId, date)
        message.value = "$deleted old records deleted"
        // The health figures are reloaded after the deletion so the count shown matches the shrunk
        // data.
        refreshDataHealth()
    }

    /**
     * Wipes all records, resets settings through the repository, and returns to TODAY before
     * notifying the listener.
     */
    fun clearAll() = viewModelScope.launch {
        records.deleteAll()
        settingsRepository.resetAfterDelete()
        destination.value = Destination.TODAY
        onRecordsChanged()
        message.value = "All local SalahNote data deleted"
    }

    fun onAppBackgrounded() { backgroundedAt = SystemClock.elapsedRealtime() }

    fun onAppResumed() {
        refreshForToday()
        // Minutes are converted to milliseconds, so a 5-minute timeout gives 300000. With a
        // timeout of 0, every resume locks while the app lock is on.
        val threshold = settings.value.lockTimeoutMinutes * 60_000L
        val elapsed = SystemClock.elapsedRealtime() - backgroundedAt
        if (settings.value.appLockEnabled && elapsed >= threshold) locked.value = true
    }

    fun unlock() {
        // Restarting the background clock here makes the timeout count from the unlock, not from
        // the earlier backgrounding.
        locked.value = false
        backgroundedAt = SystemClock.elapsedRealtime()
    }

    fun consumeMessage() { message.value = null }

    /**
     * Ranges include both ends and end on the given date. LAST_7_DAYS starts 6 days earlier and
     * LAST_30_DAYS 29 days earlier, giving 7 and 30 days. CUSTOM keeps the current draft's range
     * unchanged.
     */
    private fun defaultPdfDraft(period: PdfPeriod, date: LocalDate): PdfDraft = when (period) {
        PdfPeriod.LAST_7_DAYS -> PdfDraft(period, date.minusDays(6), date)
        PdfPeriod.LAST_30_DAYS -> PdfDraft(period, date.minusDays(29), date)
        PdfPeriod.THIS_MONTH -> PdfDraft(period, YearMonth.from(date).atDay(1), date)
        PdfPeriod.THIS_YEAR -> PdfDraft(period, LocalDate.of(date.year, 1, 1), date)
        PdfPeriod.CUSTOM -> PdfDraft(period, pdfDraft.value.from, pdfDraft.value.to)
    }
}
