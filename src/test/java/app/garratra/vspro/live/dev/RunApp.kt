/*
 * Runs the dashboard activity once in a Robolectric sandbox and prints its lifecycle state,
 * WebView URL and user agent, visible view tree, latest toast, shown dialogs and last permission
 * request. main() hands one test method to JUnitCore, because the sandbox is only built under
 * RobolectricTestRunner, and turns the result into the exit code.
 */
package app.garratra.vspro.live.dev

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.garratra.vspro.live.DashboardActivity
import app.garratra.vspro.live.ShadowWebViewCompat
import keystore.AndroidKeyStoreProvider
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Starts the app inside Robolectric from a plain main() (test scope, not picked up by surefire):
 *   mvn -q test-compile exec:exec@run-app
 * Robolectric can only set up its sandbox through its JUnit runner, so main() drives JUnitCore.
 */
object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore().run(Request.method(AppSession::class.java, "run"))
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class AppSession {
    @Test
    fun run() {
        // Installed inside the sandbox and before setup(), so any keystore lookup made while the
        // activity starts finds this provider.
        AndroidKeyStoreProvider.install()
        val controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        val activity = controller.get()
        // Runs the main-looper tasks due within two seconds of simulated time, so work posted
        // during setup has run before anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        println("[app] ${activity.componentName.flattenToShortString()} is ${activity.lifecycle.currentState}")
        val web = ShadowWebViewCompat.view as WebView
        println("[app] webview url=${shadowOf(web).lastLoadedUrl}")
        println("[app] user agent=${web.settings.userAgentString}")
        fun show(v: View, depth: Int) {
            if (v.visibility == View.VISIBLE) println("[app] ${"  ".repeat(depth)}${v.javaClass.simpleName}")
            // A group's children are walked only when the group is visible, so a hidden group
            // hides its whole subtree; each level adds two spaces of indent.
            if (v is ViewGroup && v.visibility == View.VISIBLE) for (i in 0 until v.childCount) show(v.getChildAt(i), depth + 1)
        }
        show(activity.window.decorView.findViewById(android.R.id.content), 0)
        ShadowToast.getLatestToast()?.let { println("[app] last toast: ${ShadowToast.getTextOfLatestToast()}") }
        ShadowDialog.getShownDialogs().forEach { println("[app] dialog shown: ${it.javaClass.simpleName}") }
        // The safe calls print null when no permission was requested.
        println("[app] permissions asked: ${shadowOf(activity).lastRequestedPermission?.requestedPermissions?.joinToString()}")
        controller.pause().stop().destroy()
        println("[app] stopped, state=${activity.lifecycle.currentState}")
    }
}
