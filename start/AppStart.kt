package start

import com.telmevio.ilearn263.olevel.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

/**
 * Starts the app in Robolectric against the stand-in servers and prints what it shows. Optional
 * steps, separated by ';', act on it first: "field_id=text" types into a field, anything else taps
 * the button with that label, e.g. -Dsteps="Create Account;name_input=Ann;...".
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        if (System.getProperty("log") != null) org.robolectric.shadows.ShadowLog.stream = System.out
        StandInServer.start()
        AppHost.bootDevice()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppHost.settle()
        println("Showing: " + AppHost.describe(activity))
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            if ('=' in step) {
                AppHost.type(activity, step.substringBefore('='), step.substringAfter('='))
                println("Typed: $step")
            } else {
                AppHost.tap(activity, step)
                AppHost.settle()
                println("Tapped \"$step\", showing: " + AppHost.describe(activity))
            }
        }
        StandInServer.stop()
    }
}
