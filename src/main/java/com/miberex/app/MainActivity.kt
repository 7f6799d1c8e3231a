package com.miberex.app

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.miberex.app.ui.SalahViewModel
import com.miberex.app.ui.SalahViewModelFactory
import com.miberex.app.widget.PrayerWidgetProvider

/**
 * Start Activity: builds SalahViewModel from the application's container, redraws the widget after
 * every change and tells the view model when the app resumes or goes to the background.
 */
class MainActivity : Activity() {
    private val viewModelStore = ViewModelStore()
    lateinit var viewModel: SalahViewModel
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as MibeRexApplication).container
        val factory = SalahViewModelFactory(
            container.records,
            container.settings,
            container.pdfExporter,
            container.fileManager,
            container.csvExporter,
            container.secureArchives,
        ) { PrayerWidgetProvider.requestUpdate(this) }
        viewModel = ViewModelProvider(viewModelStore, factory)[SalahViewModel::class.java]
    }

    override fun onResume() {
        super.onResume()
        viewModel.onAppResumed()
    }

    override fun onStop() {
        viewModel.onAppBackgrounded()
        super.onStop()
    }

    override fun onDestroy() {
        viewModelStore.clear()
        super.onDestroy()
    }
}
