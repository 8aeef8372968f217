package com.telmevio.ilearn263.olevel

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import app.analytics.sync.AnalyticsService
import app.login.AnalyticsLifecycleObserver

/**
 * Holds the analytics service and ends its session whenever the whole app goes to the background.
 */
class YourApplication : Application() {
    lateinit var analyticsService: AnalyticsService

    override fun onCreate() {
        super.onCreate()
        analyticsService = AnalyticsService.getInstance(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(AnalyticsLifecycleObserver(this))
    }
}
