/*
 * Receives the completed Firebase tasks started for NotificationManager2 and acts on the action
 * code given at construction. Code 0 handles a fetched messaging token: it stores the token and
 * collects the device ID and licence key from ActivationPrefs. If the token differs from the one
 * recorded as sent, it starts a TokenRegistrationTask on a new thread. Every other code only logs
 * whether a topic subscription succeeded.
 */
package app.messaging;

import app.workers.TokenRegistrationTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.util.Objects;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

// Handles the result of the FCM token fetch (0) and of the topic subscriptions (1, 2, 3)
public final class TaskCompletionHandler implements OnCompleteListener {
            /**
             * Picks the branch in onComplete, and any value other than 0, 1 or 2 falls into the
             * license_expiring logging branch.
             */
            public final int action;
            /**
             * Supplies the log tag and the context used to open the shared preferences.
             */
            public final NotificationManager2 manager;

            public TaskCompletionHandler(NotificationManager2 manager, int action) {
                this.action = action;
                this.manager = manager;
            }

            @Override
            public final void onComplete(Task task) {
                String tag = manager.tag;
                switch (action) {
                    case 0:
                        if (task.isSuccessful()) {
                            String token = (String) task.getResult();
                            // A successful task whose result is null throws here, before anything
                            // is stored.
                            Objects.requireNonNull(token);
                            Context context = manager.context;
                            SharedPreferences prefs = context.getSharedPreferences("FCM_PREFS", Context.MODE_PRIVATE);
                            // The token is stored under fcm_token whether or not registration runs
                            // below.
                            prefs.edit().putString("fcm_token", token).apply();
                            Log.d(tag, "FCM Token saved locally");

                            // Get Device ID & License Key
                            String deviceId = context.getSharedPreferences("ActivationPrefs", Context.MODE_PRIVATE)
                                    .getString("deviceId", null);
                            // When activation stored no device ID, the system ANDROID_ID is used
                            // instead, while the licence key has no fallback and may be passed on
                            // as null.
                            if (deviceId == null) {
                                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                            }
                            String licenseKey = context.getSharedPreferences("ActivationPrefs", Context.MODE_PRIVATE)
                                    .getString("licenseKey", null);

                            // Check if token is new
                            SharedPreferences fcmPrefs = context.getSharedPreferences("FCM_PREFS", Context.MODE_PRIVATE);
                            // The default is an empty string, so the first token ever fetched
                            // never matches and is always sent. Nothing in this class writes
                            // fcm_token_sent.
                            String sentToken = fcmPrefs.getString("fcm_token_sent", "");

                            if (!token.equals(sentToken)) {
                                try {
                                    // Registration runs on its own thread instead of the callback
                                    // thread, and it receives fcmPrefs along with the token,
                                    // device ID and licence key.
                                    new Thread(new TokenRegistrationTask(token, deviceId, licenseKey, manager, fcmPrefs)).start();
                                } catch (Exception e) {
                                    Log.e(tag, "Error initiating token registration", e);
                                }
                            } else {
                                Log.d(tag, "FCM token already sent to server");
                            }
                        } else {
                            Log.w(tag, "Fetching FCM registration token failed", task.getException());
                        }
                        return;
                    case 1:
                        if (task.isSuccessful()) {
                            Log.d(tag, "Subscribed to general_announcements topic");
                        } else {
                            Log.e(tag, "Failed to subscribe to general_announcements topic", task.getException());
                        }
                        return;
                    case 2:
                        if (task.isSuccessful()) {
                            Log.d(tag, "Subscribed to premium_content topic");
                        } else {
                            Log.e(tag, "Failed to subscribe to premium_content topic", task.getException());
                        }
                        return;
                    default:
                        if (task.isSuccessful()) {
                            Log.d(tag, "Subscribed to license_expiring topic");
                        } else {
                            Log.e(tag, "Failed to subscribe to license_expiring topic", task.getException());
                        }
                        return;
                }
            }
}
