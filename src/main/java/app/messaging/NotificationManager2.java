/*
 * Sets up push messaging through a single process-wide instance built lazily from the application
 * context. The instance creates the notification channel, asks for the notification permission and
 * subscribes the device to messaging topics. Which topics it picks depends on the activation state
 * and the licence days left, both read from ActivationPrefs. Each subscription result goes to a
 * TaskCompletionHandler, whose action code picks the log message, and the tag field is also that
 * handler's log tag.
 */
package app.messaging;

import app.activation.ActivationPrefs;
import app.shared.Companion;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;

import com.telmevio.ilearn263.olevel.R;

import kotlin.jvm.functions.Function1;

public final class NotificationManager2 {
    /**
     * Volatile so a thread that sees a non-null reference also sees a fully built manager, which
     * the double-checked locking in getInstance relies on.
     */
    public static volatile NotificationManager2 instance;

    public final Context context;
    public final String tag;

    public static final Companion companion = new Companion(1, 0);

    public NotificationManager2(Context context) {
        this.context = context;
        this.tag = "NotificationManager";
    }

    /**
     * One manager per process, bound to the application context so it outlives any activity.
     */
    public static NotificationManager2 getInstance(Context context) {
        // The unlocked read serves the common case, and the second read inside the lock stops two
        // racing callers from each building a manager. The context argument matters only on the
        // first call, and later calls get the existing manager whatever they pass.
        NotificationManager2 manager = instance;
        if (manager == null) {
            synchronized (NotificationManager2.class) {
                manager = instance;
                if (manager == null) {
                    manager = new NotificationManager2(context.getApplicationContext());
                    instance = manager;
                }
            }
        }
        return manager;
    }

    /**
     * Creates the channel that NotificationService posts to. Below Android 8.0 there are no
     * channels.
     */
    public final void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    context.getString(R.string.default_notification_channel_id),
                    context.getString(R.string.default_notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(context.getString(R.string.default_notification_channel_description));
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }


    public static void requestPostNotificationPermission(Activity activity, ActivityResultLauncher launcher, Function1 recheckFunction) {
        // The permission is requested only on API 33 and above, and the registered launcher is
        // preferred over the Activity request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (launcher != null) {
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS);
            } else {
                // Fallback to requestPermissions if launcher is null
                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        100
                );
            }
        }
        // This runs on every API level, right after the request starts, so the callback always
        // gets TRUE and never the user's answer.
        recheckFunction.invoke(Boolean.TRUE);
    }

    public final void subscribeTopics() {
        // Common topics
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        // Action code 1 picks the general_announcements log lines in TaskCompletionHandler, and
        // codes 2 and 3 below map to the other two topics the same way.
        messaging.subscribeToTopic("general_announcements").addOnCompleteListener(new TaskCompletionHandler(this, 1));

        // Activated users only
        if (ActivationPrefs.isActivated(context)) {
            FirebaseMessaging premiumMessaging = FirebaseMessaging.getInstance();
            premiumMessaging.subscribeToTopic("premium_content").addOnCompleteListener(new TaskCompletionHandler(this, 2));
        }

        // License expires within 1 to 30 days
        long daysLeft = ActivationPrefs.getDaysRemaining(context);
        // For example, 30 days left subscribes, while 0 or 31 does not.
        if (daysLeft > 0 && daysLeft < 31) {
            FirebaseMessaging expiringMessaging = FirebaseMessaging.getInstance();
            expiringMessaging.subscribeToTopic("license_expiring").addOnCompleteListener(new TaskCompletionHandler(this, 3));
        }
    }

    public final void unsubscribeTopics() {
        // Unsubscribe from premium topics
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        // These unsubscriptions have no completion listener, so their results are not logged.
        messaging.unsubscribeFromTopic("premium_content");

        FirebaseMessaging expiringMessaging = FirebaseMessaging.getInstance();
        // The subscribeTopics call that follows adds premium_content and license_expiring back
        // only if the current state still qualifies, and it subscribes to general_announcements
        // again, since that topic is never removed.
        expiringMessaging.unsubscribeFromTopic("license_expiring");

        // Update subscriptions based on current status
        subscribeTopics(); // Resubscribe correct topics
    }

}
