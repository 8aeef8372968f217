/*
 * Handles clicks in the Firebase debug dialog that DebugMenuListener builds. Each constructor
 * fixes the mode and stores two values of different types in the shared Object fields. onClick
 * casts the fields back to the types that constructor stored. The result is either a second dialog
 * showing stored debug text or the wiping of both debug preference files followed by a toast.
 */
package app.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.telmevio.ilearn263.olevel.MainActivity;

// Mode 0 shows the chosen debug data, mode 1 clears the stored debug data.
public final class DebugDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    /**
     * In mode 0 this holds the last notification string, and in mode 1 the FIREBASE_DEBUG
     * preferences.
     */
    public final Object firstValue;
    /**
     * In mode 0 this holds the backup report builder, and in mode 1 the NOTIFICATION_BACKUP
     * preferences.
     */
    public final Object secondValue;
    public final MainActivity activity;

    public DebugDialogListener(SharedPreferences debugPrefs, SharedPreferences backupPrefs, MainActivity mainActivity) {
        this.mode = 1;
        this.firstValue = debugPrefs;
        this.secondValue = backupPrefs;
        this.activity = mainActivity;
    }

    public DebugDialogListener(MainActivity mainActivity, String str, StringBuilder sb) {
        this.mode = 0;
        this.activity = mainActivity;
        this.firstValue = str;
        this.secondValue = sb;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                {
                    String lastNotificationData = (String) this.firstValue;
                    StringBuilder backupData = (StringBuilder) this.secondValue;
                    // The item index follows the order of the list items {"FCM Data", "Backup
                    // Data"}. Index 0 shows the notification string and 1 shows the report. Any
                    // other index does nothing.
                    switch (which) {
                        case 0:
                            AlertDialog.Builder fcmBuilder = new AlertDialog.Builder(this.activity).setTitle("FCM Data").setMessage(lastNotificationData);
                            fcmBuilder.setPositiveButton("OK", null).show();
                            break;
                        case 1:
                            AlertDialog.Builder backupBuilder = new AlertDialog.Builder(this.activity).setTitle("Backup Data").setMessage(backupData.toString());
                            backupBuilder.setPositiveButton("OK", null).show();
                            break;
                    }
                    return;
                }
            default:
                {
                    SharedPreferences debugPrefs = (SharedPreferences) this.firstValue;
                    SharedPreferences backupPrefs = (SharedPreferences) this.secondValue;
                    SharedPreferences.Editor editor = debugPrefs.edit();
                    // The key is overwritten with placeholder text rather than removed. A later
                    // debug report then shows "Data cleared" instead of the "No notification data
                    // received yet" default.
                    editor.putString("last_notification_data", "Data cleared");
                    editor.apply();
                    SharedPreferences.Editor backupEditor = backupPrefs.edit();
                    // Clearing removes every key in the backup file, both the notification_ids set
                    // and each notification_<id> JSON entry. Both writes use apply, so they are
                    // saved asynchronously.
                    backupEditor.clear();
                    backupEditor.apply();
                    Toast.makeText(this.activity, "Debug data cleared", Toast.LENGTH_SHORT).show();
                    return;
                }
        }
    }
}
