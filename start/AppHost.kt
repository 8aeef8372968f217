package start

import android.app.Activity
import android.app.Dialog
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part that Robolectric leaves out, and a person's eyes and fingers: it installs the
 * manifest's content providers, lets queued work run, reads what is showing and taps it.
 */
object AppHost {
    /** What a device has before the app starts: its Android id, an internet connection and the manifest's providers. */
    fun bootDevice() {
        val context = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "5d1f0c3a9b7e2f41")
        setOnline(true)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.telmevio.ilearn263.olevel.androidx-startup")
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.telmevio.ilearn263.olevel.firebaseinitprovider")
    }

    /** Gives the active network the internet capability, or takes it away. */
    fun setOnline(online: Boolean) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /** Runs the main looper while background work finishes, until nothing new arrives for a while. */
    fun settle(millis: Long = 1500) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            looper.idle()
            Thread.sleep(20)
        }
        looper.idle()
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    fun waitFor(condition: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            looper.idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun shownDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    /** The texts of the showing dialog (title, message, labels and buttons), or of the activity's views. */
    fun texts(activity: Activity): List<String> {
        return views(screen(activity)).filterIsInstance<TextView>().filter { it.isShown && it !is EditText && it.text.isNotEmpty() }
            .map { it.text.toString() }
    }

    fun describe(activity: Activity): String {
        val dialog = shownDialog()
        if (dialog != null) return "Dialog: " + texts(activity).joinToString(" | ")
        val webView = activity.findViewById<WebView?>(activity.resources.getIdentifier("webview", "id", activity.packageName))
        return "Page: " + (webView?.let { shadowOf(it).lastLoadedUrl } ?: "none")
    }

    /** Taps the shown button labelled text, in the showing dialog or else in the activity. */
    fun tap(activity: Activity, text: String) {
        val button = views(screen(activity)).filterIsInstance<Button>().firstOrNull { it.isShown && it.text.toString() == text }
            ?: throw IllegalArgumentException("No \"$text\" showing in: ${describe(activity)}")
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types text into the showing dialog's field with the given id name. */
    fun type(activity: Activity, idName: String, text: String) {
        screen(activity).findViewById<EditText>(activity.resources.getIdentifier(idName, "id", activity.packageName)).setText(text)
    }

    /** The showing dialog's window, or else the activity's. */
    private fun screen(activity: Activity): View = shownDialog()?.window?.decorView ?: activity.window.decorView

    private fun views(view: View): List<View> =
        if (view is ViewGroup) listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else listOf(view)
}
