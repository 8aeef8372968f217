/*
 * Exercises the push notification path from end to end. NotificationService receives data
 * messages, dumps them to FIREBASE_DEBUG, keeps at most ten JSON backups in NOTIFICATION_BACKUP
 * and posts a system notification, whose tap intent MainActivity turns into a dialog. The file
 * also covers the notification permission flow, channel creation and FCM token handling, where a
 * token is saved to FCM_PREFS, sent once to the local server and marked as sent. Each test begins
 * with TestApp.launch so the app's singletons start fresh.
 */
package com.telmevio.ilearn263.olevel

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.activation.ActivationPrefs
import app.login.PermissionResultHandler
import app.messaging.NotificationManager2
import app.messaging.TaskCompletionHandler
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.RemoteMessage
import com.telmevio.ilearn263.olevel.notifications.NotificationService
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import start.AppHost
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val application = RuntimeEnvironment.getApplication()
    /**
     * These are getters, so each access calls getSharedPreferences again instead of holding one
     * object from construction time.
     */
    private val backup get() = application.getSharedPreferences("NOTIFICATION_BACKUP", Context.MODE_PRIVATE)
    private val fcmPrefs get() = application.getSharedPreferences("FCM_PREFS", Context.MODE_PRIVATE)

    /**
     * Builds a new NotificationService on each call and hands it a RemoteMessage carrying only the
     * given data pairs.
     */
    private fun receive(vararg data: Pair<String, String>) {
        val service = Robolectric.buildService(NotificationService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("to").apply { data.forEach { addData(it.first, it.second) } }.build())
    }

    /**
     * True if any log entry for the tag has exactly this message.
     */
    private fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { it.msg == text }

    @Test
    fun messageIsDumpedBackedUpAndPostedWithTapIntent() {
        TestApp.launch()
        // lesson_id and room are both sent as strings.
        receive("title" to "Exam", "message" to "Tomorrow at 9", "notification_type" to "exam", "lesson_id" to "42", "room" to "-5")
        // The raw data is dumped with entries of the form title = Exam (String).
        assertTrue(application.getSharedPreferences("FIREBASE_DEBUG", Context.MODE_PRIVATE)
            .getString("last_notification_data", "")!!.contains("title = Exam (String)"))
        // Exactly one backup id is recorded, and its JSON holds the message.
        val id = backup.getStringSet("notification_ids", null)!!.single()
        assertEquals("Tomorrow at 9", JSONObject(backup.getString("notification_$id", null)!!).getString("message"))

        val manager = application.getSystemService(NotificationManager::class.java)
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("studyapp_notifications", notification.channelId)
        assertEquals("Exam", notification.extras.getString("android.title"))
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals("com.telmevio.ilearn263.olevel.NOTIFICATION_CLICKED", tap.action)
        // In the tap intent, lesson_id arrives as the Long 42 while room keeps the string -5, so
        // of these two only lesson_id is converted.
        assertEquals(42L, tap.extras!!.get("lesson_id"))
        assertEquals("-5", tap.extras!!.get("room"))
        // The notification_id extra ties the tap back to the backup entry.
        assertEquals(id, tap.getStringExtra("notification_id"))
    }

    @Test
    fun messageWithoutFieldsGetsDefaultsAndEleventhBackupDropsOldest() {
        TestApp.launch()
        val editor = backup.edit()
        // Ten existing backups with timestamps 1 to 10 fill the store, and old1 has the smallest
        // timestamp.
        for (i in 1..10) editor.putString("notification_old$i", JSONObject().put("timestamp", i.toLong()).toString())
        editor.putStringSet("notification_ids", (1..10).map { "old$it" }.toSet()).commit()
        // A message with no data at all becomes the eleventh backup.
        receive()
        val ids = backup.getStringSet("notification_ids", null)!!
        // The count stays at ten because old1 is removed from both the id set and its own key.
        assertEquals(10, ids.size)
        assertFalse(ids.contains("old1"))
        assertFalse(backup.contains("notification_old1"))
        // The new id is whatever remains after taking away old2 to old10, and its JSON holds the
        // default title, the default message and type general.
        val newest = JSONObject(backup.getString("notification_" + (ids - (2..10).map { "old$it" }.toSet()).single(), null)!!)
        assertEquals(listOf("iLearn263", "You have a new notification", "general"),
            listOf(newest.getString("title"), newest.getString("message"), newest.getString("type")))
    }

    @Test
    fun newTokenIsStored() {
        TestApp.launch()
        // onNewToken stores the token under fcm_token.
        Robolectric.buildService(NotificationService::class.java).create().get().onNewToken("token-9")
        assertEquals("token-9", fcmPrefs.getString("fcm_token", null))
    }

    @Test
    fun tappedNotificationShowsItsDialogAndDismissLogsType() {
        val controller = TestApp.launch(TestApp.withAccount)
        val activity = controller.get()
        // A NOTIFICATION_CLICKED intent carries the title, message and type directly in its
        // extras.
        controller.newIntent(Intent("com.telmevio.ilearn263.olevel.NOTIFICATION_CLICKED")
            .putExtra("title", "Exam").putExtra("message", "Tomorrow").putExtra("notification_type", "exam"))
        assertEquals(listOf("Exam", "Tomorrow", "Dismiss"), AppHost.texts(activity))
        AppHost.tap(activity, "Dismiss")
        // Dismiss logs the notification_type value.
        assertTrue(logged("MainActivity", "Notification dismissed, type: exam"))

        backup.edit().putString("notification_7", JSONObject().put("title", "Saved").put("message", "From backup").toString()).commit()
        // An intent with from and notification_id takes its title and message from the backup
        // entry notification_7.
        controller.newIntent(Intent().putExtra("from", "server").putExtra("notification_id", "7"))
        assertEquals(listOf("Saved", "From backup", "Dismiss"), AppHost.texts(activity))

        // With only an analytics bundle, its label key supplies both the title and the message.
        controller.newIntent(Intent().putExtra("gcm.n.analytics_data", Bundle().apply { putString("google.c.a.c_l", "Quiz"); putString("type", "quiz") }))
        assertEquals(listOf("Quiz", "Quiz", "Dismiss"), AppHost.texts(activity))

        // from alone, with nothing to read, falls back to fixed default texts.
        controller.newIntent(Intent().putExtra("from", "server"))
        assertEquals(listOf("StudyApp Notification", "You have a new notification from StudyApp", "Dismiss"), AppHost.texts(activity))
    }

    @Test
    fun notificationPermissionIsLoggedRequestedOrExplained() {
        TestApp.launch()
        // With no denial set up, launching only logs that the permission is granted.
        assertTrue(logged("MainActivity", "Notification permission granted"))

        // When the permission is denied and no rationale is wanted, launch requests
        // POST_NOTIFICATIONS straight away.
        val denied = TestApp.launch { shadowOf(application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS) }.get()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(denied).lastRequestedPermission.requestedPermissions.toList())

        // When a rationale should be shown, an explanation dialog comes first, and no request is
        // made until its positive button is clicked.
        val explained = TestApp.launch {
            shadowOf(application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
            shadowOf(application.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        }.get()
        val rationale = ShadowAlertDialog.getShownDialogs().filterIsInstance<AlertDialog>().single { shadowOf(it).title == "Notification Permission" }
        assertEquals(null, shadowOf(explained).lastRequestedPermission)
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.settle(0)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(explained).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun permissionResultSubscribesTopicsOrWarns() {
        val activity = TestApp.launch().get()
        // A handler with second argument 1 logs on a granted result and shows a warning toast on a
        // refusal.
        PermissionResultHandler(activity, 1).onActivityResult(true)
        assertTrue(logged("MainActivity", "Notification permission granted from request"))
        PermissionResultHandler(activity, 1).onActivityResult(false)
        assertEquals("You won't receive important notifications about your license and new content", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun storedActivationStateCreatesTheChannel() {
        // Launches with an expired activation, since the channel must exist on this path too.
        TestApp.launch {
            TestApp.withAccount(it)
            it.getSharedPreferences("ActivationPrefs", Context.MODE_PRIVATE).edit().putBoolean("isActivated", false)
                .putString("expiryDate", ActivationPrefs.DATE_FORMAT.format(Date(0))).commit()
        }
        val channel = application.getSystemService(NotificationManager::class.java).getNotificationChannel("studyapp_notifications")
        assertEquals("StudyApp notifications", channel.name)
        // The channel is created with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    }

    @Test
    fun newTokenIsSavedAndRegisteredOnce() {
        TestApp.launch()
        val manager = NotificationManager2.getInstance(application)
        // A handler with 0 takes the task result as a token. The token is saved at once to
        // fcm_token, then sent to the server in the background, after which fcm_token_sent records
        // it.
        TaskCompletionHandler(manager, 0).onComplete(Tasks.forResult("token-1"))
        assertEquals("token-1", fcmPrefs.getString("fcm_token", null))
        assertTrue(AppHost.waitFor { fcmPrefs.getString("fcm_token_sent", null) == "token-1" })
        val sent = StandInServer.tokenRegistrations.single()
        // The registration body carries the token and the same fixed device id that the analytics
        // service reports.
        assertEquals(listOf("token-1", "5d1f0c3a9b7e2f41"), listOf(sent.getString("token"), sent.getString("deviceId")))

        // The same token a second time is only logged as already sent.
        TaskCompletionHandler(manager, 0).onComplete(Tasks.forResult("token-1"))
        assertTrue(logged("NotificationManager", "FCM token already sent to server"))
        // A failed token fetch is logged.
        TaskCompletionHandler(manager, 0).onComplete(Tasks.forException<String>(RuntimeException("no service")))
        assertTrue(logged("NotificationManager", "Fetching FCM registration token failed"))
        // A handler with 2 handles a topic subscription task, and its failure is logged for the
        // premium_content topic.
        TaskCompletionHandler(manager, 2).onComplete(Tasks.forException<Void>(RuntimeException("no service")))
        assertTrue(logged("NotificationManager", "Failed to subscribe to premium_content topic"))
        // None of the later calls reached the server.
        assertEquals(1, StandInServer.tokenRegistrations.size)
    }
}
