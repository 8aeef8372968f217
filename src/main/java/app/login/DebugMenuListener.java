/*
 * Dialog click handler for the activity, where the action code picks the behaviour. Actions 0 and
 * 1 dismiss the dialog and open the renewal URL or the web view. Any action above 2 dismisses it
 * and opens the purchase URL. Action 2 reads both Firebase debug preference files and builds a
 * text report of the backed-up notifications. It then shows a dialog whose items, through
 * DebugDialogListener, display the report or the last notification, and whose neutral button
 * clears both files.
 */
package app.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.telmevio.ilearn263.olevel.MainActivity;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

import kotlin.collections.CollectionsKt;

import org.json.JSONObject;

public final class DebugMenuListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public DebugMenuListener(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0:
                {
                    dialog.dismiss();
                    this.activity.openUrl("https://license-portal.example/renew_license/");
                    return;
                }
            case 1:
                {
                    dialog.dismiss();
                    this.activity.initWebView();
                    return;
                }
            case 2:
                {
                    // Only item 0 exists in the debug menu; other indexes fall through to return.
                    if (which == 0) {
                        int index = 0;
                        SharedPreferences debugPrefs = this.activity.getSharedPreferences("FIREBASE_DEBUG", Context.MODE_PRIVATE);
                        String lastNotificationData = debugPrefs.getString("last_notification_data",
                                "No notification data received yet");
                        SharedPreferences backupPrefs = this.activity.getSharedPreferences("NOTIFICATION_BACKUP", Context.MODE_PRIVATE);
                        // The empty set is the fallback when the stored set is missing, and the
                        // null check covers a null returned anyway. The result is that ids is
                        // never null.
                        Set ids = Collections.emptySet();
                        Set<String> storedIds = backupPrefs.getStringSet("notification_ids", ids);
                        if (storedIds != null) {
                            ids = storedIds;
                        }
                        StringBuilder backupData = new StringBuilder("Backup Notification Data:\n");
                        if (ids.isEmpty()) {
                            backupData.append("No backup notification data available\n");
                        } else {
                            // Lists the backed-up notifications in sorted order, numbered from 1.
                            for (Object item : CollectionsKt.sortedWith(ids, new NotificationTimestampComparator(backupPrefs, 0))) {
                                // The position is counted for every id, even when its JSON entry
                                // is missing and nothing is appended. Skipped ids therefore leave
                                // gaps, for example 1, 3 when id two has no entry.
                                int position = index + 1;
                                String id = (String) item;
                                try {
                                    // Each notification is stored under "notification_" plus its
                                    // id. Ids without a stored entry are skipped silently.
                                    String json = backupPrefs.getString("notification_" + id, null);
                                    if (json != null) {
                                        JSONObject notification = new JSONObject(json);
                                        String title = notification.optString("title", "Unknown");
                                        String message = notification.optString("message", "Unknown");
                                        String type = notification.optString("type", "general");
                                        // A missing timestamp becomes 0, which the Date line shows
                                        // as the epoch.
                                        long timestamp = notification.optLong("timestamp", 0L);
                                        backupData.append(position + ". ID: " + id + "\n");
                                        backupData.append("   Title: " + title + "\n");
                                        backupData.append("   Message: " + message + "\n");
                                        backupData.append("   Type: " + type + "\n");
                                        backupData.append("   Time: " + new Date(timestamp) + "\n\n");
                                    }
                                } catch (Exception e) {
                                    // A parse failure still adds a numbered line with the
                                    // exception message, so one bad entry does not stop the
                                    // report.
                                    backupData.append(position + ". Error reading notification " + id + ": " + e.getMessage()
                                            + "\n\n");
                                }
                                index = position;
                            }
                        }
                        String[] options = {"FCM Data", "Backup Data"};
                        // The report is built in full before the user picks an item. The items
                        // listener receives both texts, and the Clear Data button receives the two
                        // preference files.
                        new AlertDialog.Builder(this.activity).setTitle("Firebase Notification Debug")
                                .setItems(options, new DebugDialogListener(this.activity, lastNotificationData, backupData))
                                .setPositiveButton("OK", null)
                                .setNeutralButton("Clear Data", new DebugDialogListener(debugPrefs, backupPrefs, this.activity))
                                .show();
                    }
                    return;
                }
            default:
                {
                    dialog.dismiss();
                    this.activity.openUrl("https://license-portal.example/purchase_license/");
                    return;
                }
        }
    }
}
