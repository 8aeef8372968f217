/*
 * When invoked with no arguments, it forwards the activity, the launcher and the result callback
 * to the static notification-permission request on NotificationManager2.
 */
package permission

import androidx.activity.result.ActivityResultLauncher
import app.messaging.NotificationManager2
import com.telmevio.ilearn263.olevel.MainActivity

/** The rationale dialog's Continue: asks for the notification permission. */
class PermissionRequestListener(
    private val manager: NotificationManager2,
    private val activity: MainActivity,
    private val launcher: ActivityResultLauncher<String>,
    private val onResult: (Boolean) -> Any?,
    private val variant: Int
) : () -> Unit {
    override fun invoke() {
        NotificationManager2.requestPostNotificationPermission(activity, launcher, onResult)
    }
}
