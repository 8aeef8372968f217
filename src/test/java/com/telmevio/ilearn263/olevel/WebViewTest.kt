/*
 * Tests how MainActivity handles web content once the user is inside the trial. It covers
 * navigation and back handling, loading and error states from the WebViewClient and
 * WebChromeClient, passing links to other apps, the JavaScript bridge, downloads and the hidden
 * debug menu. JUnit makes a new instance for each test, and its fields launch the app with an
 * account, tap Continue Free and wait for the analytics session before any test code runs.
 * Robolectric's shadow web view records loads, back calls and reload calls, which the assertions
 * read instead of rendering pages.
 */
package com.telmevio.ilearn263.olevel

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Environment
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.login.DownloadCompleteReceiver
import app.login.WebAppBridge
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import start.AppHost

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    private val application = RuntimeEnvironment.getApplication()
    private val activity = TestApp.launch(TestApp.withAccount).get().also {
        AppHost.tap(it, "Continue Free")
        AppHost.waitFor { it.analyticsService.currentSession != null }
    }
    private val webView = activity.webView
    private val shadowWebView = shadowOf(webView)
    private val trialPage = "file:///android_asset/trial/index.html"

    /**
     * A minimal error object; only the code and the description are set.
     */
    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "error $code"
    }

    /**
     * A request stub whose main-frame flag decides whether an error replaces the page.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun navigationButtonsAndBackKeyFollowHistory() {
        // With no history, the Back button does not call goBack.
        AppHost.tap(activity, "Back")
        assertEquals(0, shadowWebView.goBackInvocations)
        shadowWebView.setCanGoBack(true)
        AppHost.tap(activity, "Back")
        assertEquals(1, shadowWebView.goBackInvocations)
        // Home loads the trial page again.
        AppHost.tap(activity, "Home")
        assertEquals(trialPage, shadowWebView.lastLoadedUrl)

        // System back goes back in history while it can and only finishes the activity once it
        // cannot.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(2, shadowWebView.goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowWebView.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun exitFinishesAndPullToRefreshReloads() {
        // SwipeRefreshLayout keeps its listener in the private mListener field, which is read here
        // by reflection so a refresh can be fired directly.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(activity.swipeRefreshLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowWebView.reloadInvocations)
        AppHost.tap(activity, "Exit")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webViewClientShowsProgressLoadsErrorPagesBlocksSslAndSendsLinksOut() {
        val client = shadowWebView.webViewClient
        // Starting a page shows the progress bar and hides the web view until the page finishes.
        client.onPageStarted(webView, "https://studyapp.example/a.html", null)
        assertEquals(View.VISIBLE, activity.loadingProgressBar.visibility)
        assertEquals(View.GONE, webView.visibility)
        shadowWebView.webChromeClient!!.onProgressChanged(webView, 40)
        assertEquals(40, activity.loadingProgressBar.progress)
        client.onPageFinished(webView, "https://studyapp.example/a.html")
        assertEquals(View.GONE, activity.loadingProgressBar.visibility)
        assertEquals(View.VISIBLE, webView.visibility)

        // A main-frame error with code -1 leaves the trial page in place, and a sub-resource error
        // with -2 is ignored; only -2 on the main frame loads the error page.
        client.onReceivedError(webView, request("https://studyapp.example/a.html"), error(-1))
        assertEquals(trialPage, shadowWebView.lastLoadedUrl)
        client.onReceivedError(webView, request("https://cdn.unreachable.example/font.css", mainFrame = false), error(-2))
        assertEquals(trialPage, shadowWebView.lastLoadedUrl)
        client.onReceivedError(webView, request("https://studyapp.example/a.html"), error(-2))
        assertEquals("file:///android_asset/trial/error.html", shadowWebView.lastLoadedUrl)

        var cancelled = false
        // The SSL error is cancelled, not proceeded, and a dialog titled SSL Certificate Error
        // opens.
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, "https://studyapp.example/"))
        assertTrue(cancelled)
        assertEquals("SSL Certificate Error", AppHost.texts(activity).first())

        // tel links go to another app through ACTION_VIEW, and the web view does not load them.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:0712345678")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(application).nextStartedActivity.action)
        // From here on, Robolectric throws when a started intent matches no activity, and mailto
        // must still return true under that check.
        shadowOf(application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:office@studyapp.example")))
        // Ordinary https links stay in the web view.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://studyapp.example/b.html")))
    }

    @Test
    fun privacyPolicyMenuLoadsItsPageEvenBeforeTheWebView() {
        shadowOf(activity).clickMenuItem(R.id.menu_privacy_policy)
        assertEquals("https://studyapp.example/policies/privacy-policy.html", shadowWebView.lastLoadedUrl)

        // A fresh launch without an account, still on the welcome dialog, also loads the policy
        // page, and pendingUrl is null afterwards.
        val fresh = TestApp.launch().get()
        shadowOf(fresh).clickMenuItem(R.id.menu_privacy_policy)
        assertEquals("https://studyapp.example/policies/privacy-policy.html", shadowOf(fresh.webView).lastLoadedUrl)
        assertEquals(null, fresh.pendingUrl)
    }

    @Test
    fun javascriptBridgeGivesDeviceIdAndShowsToast() {
        // The bridge is registered under the name Android.
        val bridge = shadowWebView.getJavascriptInterface("Android") as WebAppBridge
        assertEquals("5d1f0c3a9b7e2f41", bridge.getDeviceId())
        bridge.showToast("Saved")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadStartsWithoutStoragePermissionAndDenialIsToasted() {
        // Storage permission is denied, yet the download still starts, and the only permission
        // requested is POST_NOTIFICATIONS.
        shadowOf(application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowWebView.downloadListener.onDownloadStart("https://studyapp.example/notes.pdf", "ua", null, "application/pdf", 10)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertEquals("Downloading file...", ShadowToast.getTextOfLatestToast())

        // Denying storage when the launcher asks shows the explanatory toast; the result is fed
        // back with the request code Robolectric recorded.
        activity.storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Storage permission is needed for downloading files", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadCopiesAssetFilesAndEnqueuesOthers() {
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val listener = shadowWebView.downloadListener
        // file URLs under android_asset are copied byte for byte into the public Downloads folder.
        listener.onDownloadStart("file:///android_asset/index.html", "ua", null, "text/html", 10)
        val copy = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "index.html")
        assertEquals(application.assets.open("index.html").readBytes().toList(), copy.readBytes().toList())

        // Other URLs are queued with DownloadManager, and a DownloadCompleteReceiver holding the
        // download id is registered.
        listener.onDownloadStart("https://studyapp.example/files/notes.pdf", "ua", null, "application/pdf", 10)
        assertEquals("Downloading file...", ShadowToast.getTextOfLatestToast())
        val receiver = shadowOf(application).registeredReceivers.map { it.broadcastReceiver }.filterIsInstance<DownloadCompleteReceiver>().single()
        val manager = application.getSystemService(DownloadManager::class.java)
        assertEquals(Uri.parse("https://studyapp.example/files/notes.pdf"), shadowOf(shadowOf(manager).getRequest(receiver.downloadId)).uri)

        // A completion broadcast for a different id is ignored and leaves the receiver registered.
        receiver.onReceive(application, Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, receiver.downloadId + 1))
        assertTrue(shadowOf(application).registeredReceivers.any { it.broadcastReceiver === receiver })
        // The matching id sends the file to the media scanner and unregisters the receiver.
        receiver.onReceive(application, Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, receiver.downloadId))
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().any { it.endsWith("Download/notes.pdf") })
        assertFalse(shadowOf(application).registeredReceivers.any { it.broadcastReceiver === receiver })
    }

    @Test
    fun debugMenuShowsFcmDataBackupsNewestFirstAndClears() {
        val debug = activity.getSharedPreferences("FIREBASE_DEBUG", Context.MODE_PRIVATE)
        val backup = activity.getSharedPreferences("NOTIFICATION_BACKUP", Context.MODE_PRIVATE)
        debug.edit().putString("last_notification_data", "dump").commit()
        // Three ids are listed but only 1 and 3 have JSON, and 3 has the later timestamp.
        backup.edit().putStringSet("notification_ids", setOf("1", "2", "3"))
            .putString("notification_1", JSONObject().put("title", "Old").put("timestamp", 100).toString())
            .putString("notification_3", JSONObject().put("title", "New").put("timestamp", 300).toString()).commit()

        // A long press on Exit opens a menu whose first item leads to the debug dialog.
        assertTrue(activity.exitButton.performLongClick())
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val debugDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Firebase Notification Debug", shadowOf(debugDialog).title)
        shadowOf(debugDialog).clickOnItem(0)
        assertEquals("dump", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // Backups are listed newest first by timestamp, and an id with no stored JSON is left out.
        shadowOf(debugDialog).clickOnItem(1)
        val text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(text, text.indexOf("1. ID: 3") in 0 until text.indexOf("2. ID: 1"))
        assertFalse(text, text.contains("ID: 2"))

        // The neutral button overwrites the stored dump with Data cleared and empties every
        // backup.
        debugDialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        AppHost.settle(0)
        assertEquals("Data cleared", debug.getString("last_notification_data", null))
        assertTrue(backup.all.isEmpty())
        assertEquals("Debug data cleared", ShadowToast.getTextOfLatestToast())
    }
}
