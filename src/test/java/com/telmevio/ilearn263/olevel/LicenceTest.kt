/*
 * Drives the licence screens of MainActivity through AppHost taps and typing. Each check looks at
 * which dialog texts appear, which URL is opened in the browser, what the web view loads and what
 * ends up in ActivationPrefs and AccountPrefs. Every path starts from TestApp.launch with an
 * account present, and each button is tried on its own fresh launch.
 */
package com.telmevio.ilearn263.olevel

import android.content.Context
import android.content.Intent
import app.activation.ActivationPrefs
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import start.AppHost

@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    /**
     * Consumes the next started activity and returns its data only if it is an ACTION_VIEW intent,
     * otherwise null.
     */
    private fun openedUrl(): String? =
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    private fun webViewUrl(activity: MainActivity) = shadowOf(activity.webView).lastLoadedUrl

    @Test
    fun welcomeDialogBuysEntersOrStartsTrial() {
        val activity = TestApp.launch(TestApp.withAccount).get()
        // withAccount skips the account choice, so the licence welcome dialog's three buttons are
        // the last texts shown.
        assertEquals(listOf("Buy License", "Enter License", "Continue Free"), AppHost.texts(activity).takeLast(3))
        AppHost.tap(activity, "Buy License")
        assertEquals("https://license-portal.example/purchase_license/", openedUrl())

        val second = TestApp.launch(TestApp.withAccount).get()
        AppHost.tap(second, "Enter License")
        assertEquals("Enter License", AppHost.texts(second).first())

        val third = TestApp.launch(TestApp.withAccount).get()
        AppHost.tap(third, "Continue Free")
        // Continue Free loads the trial asset page and starts an analytics session flagged as
        // trial; the session appears asynchronously, hence waitFor.
        assertEquals("file:///android_asset/trial/index.html", webViewUrl(third))
        assertTrue(AppHost.waitFor { third.analyticsService.currentSession?.isTrial == true })
    }

    @Test
    fun licenceDialogChecksKeyNetworkAndRefusedKey() {
        val activity = TestApp.launch(TestApp.withAccount).get()
        AppHost.tap(activity, "Enter License")
        // Activating with an empty key field only shows a toast.
        AppHost.tap(activity, "Activate")
        assertEquals("Please enter a license key", ShadowToast.getTextOfLatestToast())

        AppHost.type(activity, "license_key_input", "KEY-123")
        AppHost.setOnline(false)
        // Offline, activation shows a dialog saying a connection is required, offering Buy License
        // and OK.
        AppHost.tap(activity, "Activate")
        assertEquals(listOf("You need to connect to the internet to activate your copy of iLearn263.", "Buy License", "OK"),
            AppHost.texts(activity))
        // OK leads back to the licence entry dialog.
        AppHost.tap(activity, "OK")
        assertEquals("Enter License", AppHost.texts(activity).first())

        AppHost.setOnline(true)
        AppHost.type(activity, "license_key_input", "KEY-123")
        // Online, the key goes to the local server that TestApp.launch started. Its refusal
        // arrives asynchronously as an Invalid License dialog and leaves the app unactivated.
        AppHost.tap(activity, "Activate")
        assertTrue(AppHost.waitFor { AppHost.texts(activity) == listOf("Invalid License", "Buy License", "OK") })
        assertFalse(ActivationPrefs.isActivated(activity))
        AppHost.tap(activity, "Buy License")
        assertEquals("https://license-portal.example/purchase_license/", openedUrl())
    }

    @Test
    fun licenceDialogTrialVersionAndCancel() {
        val activity = TestApp.launch(TestApp.withAccount).get()
        AppHost.tap(activity, "Enter License")
        AppHost.tap(activity, "Trial Version")
        // Trial Version stores isTrialVersionUsed and then loads the trial page.
        assertTrue(activity.getSharedPreferences("ActivationPrefs", Context.MODE_PRIVATE).getBoolean("isTrialVersionUsed", false))
        assertEquals("file:///android_asset/trial/index.html", webViewUrl(activity))

        val second = TestApp.launch(TestApp.withAccount).get()
        AppHost.tap(second, "Enter License")
        // Cancel finishes the activity.
        AppHost.tap(second, "Cancel")
        assertTrue(second.isFinishing)
    }

    @Test
    fun expiredActivationShowsExpiredDialog() {
        // Sets up an account plus an activation that is off and expires at time zero. The date is
        // formatted with the app's DATE_FORMAT so it is read back as a past date.
        val expired: (Context) -> Unit = {
            TestApp.withAccount(it)
            it.getSharedPreferences("ActivationPrefs", Context.MODE_PRIVATE).edit().putBoolean("isActivated", false)
                .putString("expiryDate", ActivationPrefs.DATE_FORMAT.format(Date(0))).commit()
        }
        val activity = TestApp.launch(expired).get()
        assertEquals(listOf("License Expired", "Your license has expired. Enter a new license or renew it.", "Enter License", "Renew", "Exit"),
            AppHost.texts(activity))
        // Renew opens the renewal page in the browser.
        AppHost.tap(activity, "Renew")
        assertEquals("https://license-portal.example/renew_license/", openedUrl())

        val second = TestApp.launch(expired).get()
        // Enter License from the expired dialog wipes both ActivationPrefs and AccountPrefs and
        // shows the entry dialog.
        AppHost.tap(second, "Enter License")
        assertEquals("Enter License", AppHost.texts(second).first())
        assertTrue(second.getSharedPreferences("ActivationPrefs", Context.MODE_PRIVATE).all.isEmpty())
        assertTrue(second.getSharedPreferences("AccountPrefs", Context.MODE_PRIVATE).all.isEmpty())

        val third = TestApp.launch(expired).get()
        // Exit finishes the activity.
        AppHost.tap(third, "Exit")
        assertTrue(third.isFinishing)
    }
}
