/*
 * Robolectric tests of account creation and login through the main activity's dialogs. Each test
 * drives the UI by button text and input ids through AppHost, then checks the saved AccountPrefs
 * values, toasts, alert texts, the pending_accounts queue and what StandInServer holds. The
 * offline case follows a queued account from the create dialog through SyncService until the queue
 * is empty. The last test runs RegistrationSubmitTask directly to show that an exception from the
 * save ends up as a toast.
 */
package com.telmevio.ilearn263.olevel

import android.app.AlertDialog
import android.content.Context
import app.login.RegistrationSubmitTask
import app.sync.SyncService
import com.telmevio.ilearn263.olevel.data.AppDatabase
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import start.AppHost
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    /**
     * JUnit builds a new instance for each test method, so every test launches its own activity.
     */
    private val activity = TestApp.launch().get()
    /**
     * The account flow writes to these preferences; the tests read isAccountCreated, accountPhone,
     * accountName and accountLevel from them.
     */
    private val accountPrefs = activity.getSharedPreferences("AccountPrefs", Context.MODE_PRIVATE)

    /**
     * The same button text is tapped twice: first to open the create dialog, then to submit it.
     * The defaults fill the name and reference, so callers change only the field a test is about.
     */
    private fun fillCreateDialog(phone: String, name: String = "Ann", reference: String = "0") {
        AppHost.tap(activity, "Create Account")
        AppHost.type(activity, "name_input", name)
        AppHost.type(activity, "phone_input", phone)
        AppHost.type(activity, "school_input", "Hill School")
        AppHost.type(activity, "city_input", "Mbabane")
        AppHost.type(activity, "reference_input", reference)
        AppHost.tap(activity, "Create Account")
    }

    /**
     * Polls rather than checking once, because the save runs in a coroutine.
     */
    private fun welcomeShowing() = AppHost.waitFor { "Account Ready" in AppHost.texts(activity) }

    /**
     * Login also taps its button twice: once to open the dialog, once to submit the phone.
     */
    private fun logIn(phone: String) {
        AppHost.tap(activity, "Login")
        AppHost.type(activity, "phone_input", phone)
        AppHost.tap(activity, "Login")
    }

    /**
     * Compares only the first two texts on screen, taken as the alert's title and message, so any
     * other text is ignored.
     */
    private fun alertShowing(title: String, message: String) =
        AppHost.waitFor { AppHost.texts(activity).take(2) == listOf(title, message) }

    @Test
    fun createOnlineSavesAccountAndShowsWelcome() {
        fillCreateDialog("0712345678")
        assertTrue(welcomeShowing())
        assertTrue(accountPrefs.getBoolean("isAccountCreated", false))
        assertEquals("0712345678", accountPrefs.getString("accountPhone", null))
        // No level is typed, so Form 1 is the level the flow saves by itself.
        assertEquals("Form 1", accountPrefs.getString("accountLevel", null))
        // The server keeps each account keyed by phone, with the school stored under school_name.
        assertEquals("Hill School", StandInServer.accounts.getValue("0712345678").getString("school_name"))
    }

    @Test
    fun createOfflineQueuesAccountAndSyncServiceSendsIt() {
        // With the network down, the account goes to pending_accounts instead of the server, and
        // SyncService is started.
        AppHost.setOnline(false)
        fillCreateDialog("0798765432")
        assertTrue(welcomeShowing())
        assertEquals("Account created offline. It will be synced when internet is available.", ShadowToast.getTextOfLatestToast())
        val dao = AppDatabase.getInstance(activity).pendingAccountDao()
        // DAO calls run inside TestApp.io because Room rejects queries on the main thread by
        // default.
        assertEquals(listOf("0798765432"), TestApp.io { dao.getAll() }.map { it.phone })
        // Only the class name of the recorded service intent is compared.
        assertEquals(SyncService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className)

        AppHost.setOnline(true)
        // The service is built and started by hand because Robolectric only records started
        // services and does not run them.
        val service = Robolectric.buildService(SyncService::class.java).create().get()
        // stopSelf receives this startId once the send loop ends.
        service.onStartCommand(null, 0, 1)
        // The send loop runs on Dispatchers.IO, so the test polls until the deletes have emptied
        // the queue.
        assertTrue(AppHost.waitFor { TestApp.io { dao.getAll() }.isEmpty() })
        assertEquals("Ann", StandInServer.accounts.getValue("0798765432").getString("name"))
    }

    @Test
    fun loginWithKnownPhoneSavesDetailsAndShowsWelcome() {
        // Seeds an account on the server so the login finds it; its fields are then copied into
        // AccountPrefs.
        StandInServer.accounts["0711111111"] = JSONObject().put("name", "Ben").put("school_name", "Lake School")
            .put("city", "Manzini").put("level", "Form 3").put("reference", "12")
        logIn("0711111111")
        assertTrue(welcomeShowing())
        assertEquals("Ben", accountPrefs.getString("accountName", null))
        assertEquals("Form 3", accountPrefs.getString("accountLevel", null))
    }

    @Test
    fun loginCancelReturnsToAccountChoice() {
        AppHost.tap(activity, "Login")
        AppHost.tap(activity, "Cancel")
        // Cancel returns to the first screen, whose top text is Welcome.
        assertEquals("Welcome", AppHost.texts(activity).first())
    }

    @Test
    fun createRejectsMissingFieldsBadPhoneAndExistingPhone() {
        // Only the name is empty, so the required-fields toast is the expected result.
        fillCreateDialog("0712345678", name = "")
        assertEquals("Please fill in all required fields", ShadowToast.getTextOfLatestToast())
        AppHost.type(activity, "name_input", "Ann")
        // Nine digits with no leading 0 fail the rule that a phone starts with 07 and has 10
        // digits.
        AppHost.type(activity, "phone_input", "712345678")
        AppHost.tap(activity, "Create Account")
        assertEquals("Phone number must start with 07 and be 10 digits long", ShadowToast.getTextOfLatestToast())

        // Seeding this phone on the server makes the create fail as a duplicate.
        StandInServer.accounts["0712345678"] = JSONObject().put("name", "Someone")
        AppHost.type(activity, "phone_input", "0712345678")
        AppHost.tap(activity, "Create Account")
        assertTrue(AppHost.waitFor { ShadowToast.getTextOfLatestToast() == "Account with this phone number already exists" })
        // After the duplicate toast, the create dialog is back on top and no account is marked as
        // created.
        assertTrue(AppHost.waitFor { AppHost.texts(activity).first() == "Create Account" })
        assertTrue(!accountPrefs.getBoolean("isAccountCreated", false))
    }

    @Test
    fun loginRejectsBadPhoneAndReportsUnknownPhone() {
        // A malformed phone gets a toast, not an alert.
        logIn("12345")
        assertEquals("Phone number must start with 07 and be 10 digits long", ShadowToast.getTextOfLatestToast())
        AppHost.type(activity, "phone_input", "0700000000")
        AppHost.tap(activity, "Login")
        // A well-formed phone the server does not know gets an alert instead of a toast.
        assertTrue(alertShowing("Account Not Found", "No account found with this phone number. Please create a new account."))
    }

    @Test
    fun loginReportsServerErrorsAndNoNetwork() {
        // 404 and 500 each produce their own Server Error message.
        StandInServer.failStatus = 404
        logIn("0711111111")
        assertTrue(alertShowing("Server Error", "The server could not be found. Please try again later."))
        // OK closes each alert so the login dialog underneath can be submitted again.
        AppHost.tap(activity, "OK")
        StandInServer.failStatus = 500
        AppHost.tap(activity, "Login")
        assertTrue(alertShowing("Server Error", "The server encountered an error. Please try again later."))
        AppHost.tap(activity, "OK")
        AppHost.setOnline(false)
        AppHost.tap(activity, "Login")
        assertTrue(alertShowing("No Internet Connection", "Please check your internet connection and try again."))
    }

    @Test
    fun unexpectedFailureDuringSaveIsToasted() {
        // The account dialog's window is gone when the save finishes, so closing it fails.
        val brokenDialog = object : AlertDialog(activity) {
            override fun dismiss() = throw IllegalStateException("window gone")
        }
        // The task is launched straight on the activity's lifecycleScope, so its catch block is
        // the only way a toast can appear.
        activity.lifecycleScope.launch(block = RegistrationSubmitTask(activity, "Ann", "0712222222", "Hill", "Mbabane", "Form 2", "0", brokenDialog))
        // The toast shows the failure prefix followed by the exception message thrown from
        // dismiss.
        assertTrue(AppHost.waitFor { ShadowToast.getTextOfLatestToast() == "Failed to create account: window gone" })
    }
}
