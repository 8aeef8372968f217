/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a system notification.
 * onMessageReceived first writes a text dump of the message into the FIREBASE_DEBUG preferences.
 * It then picks a title, message and type from the notification payload or from data keys, each
 * with a fixed fallback, and passes them with the raw data map to showNotification.
 * showNotification saves a JSON copy in NOTIFICATION_BACKUP, trimmed to ten entries, builds a tap
 * intent to MainActivity that carries the data as extras, makes sure the channel exists on API 26
 * and later, and posts the notification. onNewToken separately keeps the latest registration token
 * in FCM_PREFS.
 */
package com.telmevio.ilearn263.olevel.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.telmevio.ilearn263.olevel.MainActivity
import com.telmevio.ilearn263.olevel.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.regex.Pattern

import org.json.JSONObject

class NotificationService : FirebaseMessagingService() {
    /**
     * Log tag used by every Log call in this service.
     */
    val TAG = "NotificationService"

    /**
     * The debug dump and the display path are independent: an exception anywhere in the dump is
     * caught by the outer catch, and the method still goes on to show a notification.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Store notification data in SharedPreferences for debugging
        try {
            // Create a detailed debug string
            val debugInfo = StringBuilder()
            // Only the latest message's dump survives, because it is written under one fixed key
            // that each call overwrites.
            debugInfo.append("Firebase Notification Data:\n")
            
            // Print notification (payload) data
            debugInfo.append("Notification Payload (RemoteMessage.notification):\n")
            val notification: RemoteMessage.Notification? = remoteMessage.notification
            if (notification != null) {
                debugInfo.append("  Title: ${notification.title}\n")
                debugInfo.append("  Body: ${notification.body}\n")
                debugInfo.append("  ClickAction: ${notification.clickAction}\n")
                debugInfo.append("  ChannelId: ${notification.channelId}\n")
                debugInfo.append("  ImageUrl: ${notification.imageUrl}\n")
                debugInfo.append("  Sound: ${notification.sound}\n")
                debugInfo.append("  Tag: ${notification.tag}\n")
            } else {
                debugInfo.append("  No notification payload\n")
            }
            
            // Print data payload
            debugInfo.append("\nData Payload (RemoteMessage.data):\n")
            if (remoteMessage.data.isNotEmpty()) {
                remoteMessage.data.forEach { (key: String, value: String) ->
                    try {
                        debugInfo.append("  $key = $value (${value?.javaClass?.simpleName})\n")
                    } catch (e: Exception) {
                        debugInfo.append("  $key = [Error: ${e.message}]\n")
                    }
                }
            } else {
                debugInfo.append("  No data payload\n")
            }
            
            // Check for message in different possible locations
            debugInfo.append("\nMessage Key Check:\n")
            // The same eleven keys, in the same order, drive the message search further down. Here
            // every key is reported with its value or null, while that search stops at the first
            // non-null value.
            val possibleMessageKeys = listOf(
                "google.c.a.m",
                "message",
                "body",
                "alert",
                "text",
                "google.c.a.c_b",
                "m",
                "notification_message",
                "gcm.notification.body",
                "gcm.notification.alert_body",
                "gcm.notification.text"
            )
            
            possibleMessageKeys.forEach { key: String ->
                try {
                    val data: Map<String, String> = remoteMessage.data
                    val value = data[key]
                    // A present value is wrapped in quotes, which sets it apart from the bare word
                    // null printed for an absent key.
                    val valueStr = value?.let { "\"$it\"" } ?: "null"
                    val classSimpleName = value?.javaClass?.simpleName
                    debugInfo.append("  $key = $valueStr ($classSimpleName)\n")
                } catch (e: Exception) {
                    debugInfo.append("  $key = [Error: ${e.message}]\n")
                }
            }
            
            // Check for title in different possible locations
            debugInfo.append("\nTitle Key Check:\n")
            // Only the first two of these keys take part in choosing the title later;
            // gcm.notification.title is reported here but never used for the title.
            val possibleTitleKeys = listOf(
                "google.c.a.c_l",
                "title",
                "gcm.notification.title"
            )
            
            possibleTitleKeys.forEach { key: String ->
                var errorMessage: String? = null
                try {
                    val data: Map<String, String> = remoteMessage.data
                    val value = data[key]
                    val valueStr = value?.let { "\"$it\"" } ?: "null"
                    val classSimpleName = value?.javaClass?.simpleName
                    debugInfo.append("  $key = $valueStr ($classSimpleName)\n")
                } catch (e: Exception) {
                    errorMessage = e.message
                    debugInfo.append("  $key = [Error: $errorMessage]\n")
                }
            }
            
            // Print FCM-specific fields
            debugInfo.append("\nFCM Message Structure:\n")
            debugInfo.append("  From: ${remoteMessage.from}\n")
            debugInfo.append("  To: ${remoteMessage.to}\n")
            debugInfo.append("  MessageId: ${remoteMessage.messageId}\n")
            debugInfo.append("  MessageType: ${remoteMessage.messageType}\n")
            debugInfo.append("  CollapseKey: ${remoteMessage.collapseKey}\n")
            // Each of these two reads is guarded on its own, so a failure leaves an error note in
            // the dump and the remaining fields are still written.
            try {
                debugInfo.append("  Ttl: ${remoteMessage.ttl}\n")
            } catch (e: Exception) {
                debugInfo.append("  Ttl: [Error: ${e.message}]\n")
            }
            try {
                debugInfo.append("  SentTime: ${remoteMessage.sentTime}\n")
            } catch (e: Exception) {
                debugInfo.append("  SentTime: [Error: ${e.message}]\n")
            }
            
            // Store the debug info
            val sharedPrefs = getSharedPreferences("FIREBASE_DEBUG", Context.MODE_PRIVATE)
            // apply writes in the background, so storing the dump does not hold up the display
            // path below.
            val editor = sharedPrefs.edit()
            editor.putString("last_notification_data", debugInfo.toString())
            editor.apply()
            
            // Also log the debug info
            Log.d(TAG, debugInfo.toString())
        } catch (e: Exception) {
            // Only the exception message is logged; the stack trace is not passed to Log.e.
            Log.e(TAG, "Error storing notification data: ${e.message}")
        }

        Log.d(TAG, "Received FCM message from: ${remoteMessage.from}")
        Log.d(TAG, "Notification data: ${remoteMessage.data}")
        
        // Print notification object if available
        val notification: RemoteMessage.Notification? = remoteMessage.notification
        if (notification != null) {
            Log.d(TAG, "Notification title: ${notification.title}, body: ${notification.body}")
        }

        // Try to get title from different possible locations
        var title: String? = null
        
        // First try from notification object directly
        if (remoteMessage.notification != null) {
            // If a notification payload exists but has no title, title stays null and the data-key
            // search below still runs.
            title = remoteMessage.notification?.title
            Log.d(TAG, "Found title in notification object: $title")
        }
        
        // Then try from data payload if not found
        if (title == null) {
            // Title precedence is the notification title, then data key google.c.a.c_l, then data
            // key title, then the fixed app name. For example, a message with no notification
            // payload and data {title=Quiz} misses google.c.a.c_l and uses Quiz.
            title = try {
                remoteMessage.data["google.c.a.c_l"]
            } catch (e: Exception) {
                Log.e(TAG, "Error getting google.c.a.c_l: ${e.message}")
                null
            }
        
            if (title == null) {
                title = try {
                    remoteMessage.data["title"]
                } catch (e: Exception) {
                    Log.e(TAG, "Error getting title: ${e.message}")
                    null
                }
            }
        
            // Default title if none found
            if (title == null) {
                title = "iLearn263"
            }
            Log.d(TAG, "Using title from data payload or default: $title")
        }
        
        // Try to get message from different possible locations
        var message: String? = null
        
        // First try from notification object directly
        if (remoteMessage.notification != null) {
            // As with the title, a notification payload without a body leaves message null, so the
            // data keys are still searched.
            message = remoteMessage.notification?.body
            Log.d(TAG, "Found message in notification body: $message")
        }
        
        // Then try from data payload if not found
        if (message == null) {
            // Try multiple possible keys for the message
            val possibleKeys = listOf(
                "google.c.a.m",
                "message",
                "body",
                "alert",
                "text",
                "google.c.a.c_b",
                "m",
                "notification_message",
                "gcm.notification.body",
                "gcm.notification.alert_body",
                "gcm.notification.text"
            )
            
            // Keys are tried in list order and the first non-null value wins. For example, data
            // {text=T, body=B} yields B, because body comes before text in the list.
            for (key in possibleKeys) {
                try {
                    val value = remoteMessage.data[key]
                    if (value != null) {
                        message = value
                        Log.d(TAG, "Found message in data key: $key = $message")
                        break
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error getting $key: ${e.message}")
                }
            }
        }
        
        // Default message if none found
        var finalMessage = message
        // After this step finalMessage is never null, which matches the non-null String that
        // showNotification requires.
        if (finalMessage == null) {
            finalMessage = "You have a new notification"
            Log.d(TAG, "Using default message as no message was found")
        }

        // Extract notification type if provided
        var type: String? = try {
            // Type precedence is notification_type, then type, then general. For example, data
            // {type=quiz} yields quiz, but data {notification_type=exam, type=quiz} yields exam.
            remoteMessage.data["notification_type"]
        } catch (e: Exception) {
            Log.e(TAG, "Error getting notification_type: ${e.message}")
            null
        }
        if (type == null) {
            type = try {
                remoteMessage.data["type"]
            } catch (e: Exception) {
                Log.e(TAG, "Error getting type: ${e.message}")
                null
            }
        }
        if (type == null) {
            type = "general"
        }
        
        Log.d(TAG, "Using notification values - Title: $title, Message: $finalMessage, Type: $type")

        // Data payload can include additional info like screen to open, resource IDs, etc.
        val data: Map<String, String> = remoteMessage.data
        
        // Show the notification
        showNotification(title, finalMessage, type, data)
    }

    /**
     * Overwrites the single fcm_token entry on each refresh; this code only stores the token
     * locally.
     */
    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token received")
        
        // Save the new token to SharedPreferences
        val preferences = getSharedPreferences("FCM_PREFS", Context.MODE_PRIVATE)
        preferences.edit().putString("fcm_token", token).apply()
    }

    /**
     * The steps run in order: persist, build the tap intent, then post. A failure while persisting
     * is logged and does not stop the notification from being posted.
     */
    fun showNotification(title: String, message: String, notificationType: String, data: Map<String, String>) {
        // toInt keeps only the low 32 bits of the millisecond clock, so the id can be negative.
        // The same id serves as the notification id, the PendingIntent request code and the
        // storage key suffix. Each message thus gets its own stored entry, PendingIntent and
        // notification instead of replacing an earlier one.
        val notificationId = System.currentTimeMillis().toInt()
        
        // Create a separate SharedPreferences to store all notifications for history
        try {
            val notificationSharedPrefs = getSharedPreferences("NOTIFICATION_BACKUP", Context.MODE_PRIVATE)
            val notificationEditor = notificationSharedPrefs.edit()
            
            // Store the notification data as JSON
            val notificationKey = "notification_$notificationId"
            // The timestamp is read from the clock again, at full Long precision, and the trim
            // below sorts by this value rather than by the truncated id.
            val notificationData = JSONObject().apply {
                put("title", title)
                put("message", message)
                put("type", notificationType)
                put("timestamp", System.currentTimeMillis())
            }
            
            notificationEditor.putString(notificationKey, notificationData.toString())
            // Applied at once, so the trim below reads the new entry's timestamp.
            notificationEditor.apply()
            
            // Keep track of all notification IDs
            val notificationIds = notificationSharedPrefs.getStringSet("notification_ids", mutableSetOf<String>()) ?: mutableSetOf<String>()
            // The set returned by getStringSet must not be modified in place, so a LinkedHashSet
            // copy is changed and written back.
            val newIds = LinkedHashSet(notificationIds)
            newIds.add(notificationId.toString())
            
            // Limit to 10 most recent
            if (newIds.size > 10) {
                // Newest entries sort first; an entry that is missing or fails to parse counts as
                // timestamp 0 and so sorts last. With 11 ids, takeLast(1) removes the single
                // oldest entry, leaving ten.
                val sortedIds = newIds.sortedByDescending { id ->
                    notificationSharedPrefs.getString("notification_$id", "")?.let { json ->
                        try {
                            JSONObject(json).optLong("timestamp", 0L)
                        } catch (e: Exception) {
                            0L
                        }
                    } ?: 0L
                }
                
                // Keep only the 10 most recent
                val idsToRemove = sortedIds.takeLast(newIds.size - 10)
                // The stored JSON entry and its id are dropped together, so every id left in the
                // set keeps a matching entry.
                idsToRemove.forEach { id ->
                    notificationEditor.remove("notification_$id")
                    newIds.remove(id)
                }
            }
            
            // A new set object is stored rather than the one that was read, so the updated ids are
            // actually recorded.
            notificationEditor.putStringSet("notification_ids", newIds)
            // The removals and the updated id set are written in a second asynchronous apply.
            notificationEditor.apply()
            
            Log.d(TAG, "Stored notification in SharedPreferences: ID=$notificationId")
        } catch (e: Exception) {
            Log.e(TAG, "Error storing notification in SharedPreferences: ${e.message}")
        }
        
        // Create an intent for when the notification is tapped
        val intent = Intent(this, MainActivity::class.java).apply {
            // FLAG_ACTIVITY_CLEAR_TOP makes an existing MainActivity in the task come to the
            // front, with the activities above it closed.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // This custom action string marks the intent as coming from a notification tap.
            action = "com.telmevio.ilearn263.olevel.NOTIFICATION_CLICKED"
            putExtra("notification_type", notificationType)
            putExtra("title", title)
            putExtra("message", message)
            // Add notification ID
            putExtra("notification_id", notificationId.toString())
            
            // Add all data as extras with special handling for numeric values
            for ((key, value) in data) {
                // Data extras are added after the fixed ones. A data key named title, message,
                // notification_type or notification_id therefore replaces the fixed extra of that
                // name, while timestamp is added last and always keeps the clock value.
                try {
                    // Check if the value is numeric using regex
                    val isNumeric = Pattern.compile("^\\d+$").matcher(value).matches()
                    // Only plain digit strings count as numeric. For example, "42" becomes Long
                    // 42, while "-5" or "4.2" stay Strings.
                    if (isNumeric) {
                        // A digit string beyond the Long range, such as twenty digits, makes
                        // toLong throw, and the value is kept as a String.
                        try {
                            // Convert numeric strings to Long values
                            val longValue = value.toLong()
                            putExtra(key, longValue)
                            Log.d(TAG, "Added numeric extra as Long: $key = $longValue")
                        } catch (e: NumberFormatException) {
                            // If conversion to Long fails, keep as String
                            putExtra(key, value)
                            Log.d(TAG, "Added numeric extra as String: $key = $value")
                        }
                    } else {
                        // Keep non-numeric values as strings
                        putExtra(key, value)
                        Log.d(TAG, "Added string extra: $key = $value")
                    }
                } catch (e: Exception) {
                    // Fallback to string if any other error occurs
                    Log.e(TAG, "Error adding extra $key: ${e.message}")
                    // Whatever failed above, the raw String value is still attached.
                    putExtra(key, value)
                }
            }
            
            // Add a timestamp
            putExtra("timestamp", System.currentTimeMillis())
        }
        
        // Create a PendingIntent
        val pendingIntent = android.app.PendingIntent.getActivity(
            this,
            notificationId, // Use notification ID as request code
            intent,
            android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        // The builder and the channel created below share this one channel id from resources.
        val channelId = getString(R.string.default_notification_channel_id)
        
        // Use a custom notification icon
        val iconResId = R.drawable.ic_notification
        
        // Use the default notification sound
        val soundUri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION)
        
        // Build the notification
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(iconResId)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // Create notification channel for Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = getString(R.string.default_notification_channel_name)
            val channelDesc = getString(R.string.default_notification_channel_description)
            // On API 26 and later, channel importance controls how loud the notification is;
            // setPriority on the builder only applies below that level.
            val importance = NotificationManager.IMPORTANCE_HIGH
            // The sound and audio attributes set here take effect only when the channel is first
            // created. Calling createNotificationChannel again for an existing id does not change
            // its sound or importance.
            val channel = NotificationChannel(channelId, channelName, importance).apply {
                description = channelDesc
                enableLights(true)
                // Use the same sound for the channel
                setSound(soundUri, android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
            }
            
            // The channel is created before notify so that the id given to the builder refers to
            // an existing channel.
            notificationManager.createNotificationChannel(channel)
        }
        
        // Posting again with the same id would replace a shown notification, but ids come from the
        // clock, so each message normally appears separately.
        notificationManager.notify(notificationId, notificationBuilder.build())
    }
}
