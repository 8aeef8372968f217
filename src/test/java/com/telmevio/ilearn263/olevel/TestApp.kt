package com.telmevio.ilearn263.olevel

import app.analytics.sync.AnalyticsService
import app.messaging.NotificationManager2
import com.google.firebase.FirebaseApp
import com.telmevio.ilearn263.olevel.data.AppDatabase
import android.content.Context
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import start.AppHost
import stubs.StandInServer
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** Starts each test from a fresh install: singletons of an earlier test are dropped. */
object TestApp {
    /** Runs a database call off the main thread, as Room requires. */
    /** An install whose account exists, so the start goes past the account choice. */
    val withAccount: (Context) -> Unit = {
        it.getSharedPreferences("AccountPrefs", Context.MODE_PRIVATE).edit().putBoolean("isAccountCreated", true).commit()
    }

    fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()

    fun launch(before: (Context) -> Unit = {}): ActivityController<MainActivity> {
        for ((type, field) in listOf(AppDatabase::class.java to "instance", AnalyticsService::class.java to "instance", NotificationManager2::class.java to "instance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        FirebaseApp.clearInstancesForTest()
        StandInServer.start()
        StandInServer.reset()
        AppHost.bootDevice()
        before(RuntimeEnvironment.getApplication())
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }
}
