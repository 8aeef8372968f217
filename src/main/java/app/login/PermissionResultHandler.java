/*
 * Serves the activity as both its pull-to-refresh listener and a callback for permission request
 * results. The stored type decides how a grant or denial is handled. Type 1 handles the
 * notification permission: a grant is logged and handed to the activity's notification manager,
 * and a denial produces a long toast. Any other type handles the storage permission: a grant is
 * logged, and a denial shows a toast explaining the download requirement.
 */
package app.login;

import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.messaging.NotificationManager2;
import com.telmevio.ilearn263.olevel.MainActivity;

// Handles permission request results; type 1 is the notification permission, others the storage permission.
public final class PermissionResultHandler implements SwipeRefreshLayout.OnRefreshListener, ActivityResultCallback<Boolean> {
    /**
     * This value matters only for onActivityResult; onRefresh ignores it.
     */
    public final int permissionType;
    public final MainActivity activity;

    public PermissionResultHandler(MainActivity mainActivity, int permissionType) {
        this.permissionType = permissionType;
        this.activity = mainActivity;
    }

    /**
     * Pull-to-refresh reloads the page shown in the web view.
     */
    @Override
    public final void onRefresh() {
        this.activity.webView.reload();
    }

    @Override
    public final void onActivityResult(Boolean result) {
        // The result says whether the permission was granted.
        boolean isGranted = result;
        switch (this.permissionType) {
            case 1:
                if (isGranted) {
                    Log.d("MainActivity", "Notification permission granted from request");
                    NotificationManager2 notificationManager = this.activity.notificationManager;
                    // On a grant, the handler calls unsubscribeTopics on the activity's
                    // notification manager.
                    notificationManager.unsubscribeTopics();
                } else {
                    Log.d("MainActivity", "Notification permission denied from request");
                    Toast.makeText(this.activity, "You won't receive important notifications about your license and new content", Toast.LENGTH_LONG).show();
                }
                break;
            // Every type other than 1 is handled as the storage permission.
            default:
                if (isGranted) {
                    Log.d("MainActivity", "Storage permission granted");
                } else {
                    Toast.makeText(this.activity, "Storage permission is needed for downloading files", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
