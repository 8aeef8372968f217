package com.telmevio.ilearn263.olevel

import android.content.Context
import androidx.lifecycle.LifecycleRegistry
import androidx.startup.AppInitializer
import androidx.lifecycle.ProcessLifecycleOwner
import app.analytics.sync.AnalyticsService
import app.messaging.NotificationManager2
import com.google.firebase.FirebaseApp
import com.telmevio.ilearn263.olevel.data.AppDatabase
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import start.AppHost
import stubs.StandInServer

/**
 * Starts each test from a fresh install. Robolectric keeps static state between the tests of a
 * sandbox, so the app's singletons are dropped and the application set up again with new ones.
 */
object TestApp {
    /** An install whose account exists, so the start goes past the account choice. */
    val withAccount: (Context) -> Unit = {
        it.getSharedPreferences("AccountPrefs", Context.MODE_PRIVATE).edit().putBoolean("isAccountCreated", true).commit()
    }

    /** Runs a database call off the main thread, as Room requires. */
    fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()

    fun launch(before: (Context) -> Unit = {}): ActivityController<MainActivity> {
        for ((type, field) in listOf(AppDatabase::class.java to "instance", AnalyticsService::class.java to "instance", NotificationManager2::class.java to "instance", AppInitializer::class.java to "sInstance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        val owner = ProcessLifecycleOwner.get()
        for ((field, value) in listOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true, "registry" to LifecycleRegistry(owner))) {
            ProcessLifecycleOwner::class.java.getDeclaredField(field).apply { isAccessible = true }.set(owner, value)
        }
        FirebaseApp.clearInstancesForTest()
        (RuntimeEnvironment.getApplication() as YourApplication).onCreate()
        StandInServer.start()
        StandInServer.reset()
        AppHost.bootDevice()
        before(RuntimeEnvironment.getApplication())
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }
}
