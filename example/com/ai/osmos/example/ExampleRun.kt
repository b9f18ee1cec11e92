/*
 * Drives ExampleActivity in a Robolectric test. It marks the network validated, builds and shows
 * the activity, then steps the paused main looper until the activity sets done or 60 seconds pass,
 * and keeps stepping for late work. It then prints a size-and-visibility tree for each recorded
 * view, for the latest dialog's decor view and for the extra children of the activity's decor
 * view.
 */
package com.ai.osmos.example

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Runs ExampleActivity under Robolectric (the host) and prints what each ad view shows. */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        // The host's network, like a device's, is validated, so network-constrained work runs.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // Done before the activity is built, so the capability is already set when onCreate starts
        // the SDK.
        shadowOf(connectivity.getNetworkCapabilities(connectivity.activeNetwork))
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().visible().get()
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 60_000
        // Each pass moves the looper clock 100 ms and sleeps 20 ms of real time so other threads
        // can progress; the deadline ends a run that never sets done.
        while (!activity.done && System.currentTimeMillis() < deadline) {
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        // Lets the images arrive, the views lay out and the tracked events reach the server.
        repeat(100) { looper.idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
        activity.views.forEach { (name, view) -> println("$name:\n" + describe(view, "  ")) }
        // The interstitial shows in a dialog and the PIP on the decor view, beside what the managers return.
        println("interstitial dialog:\n" + describe(ShadowDialog.getLatestDialog()?.window?.decorView, "  "))
        val decor = activity.window.decorView as ViewGroup
        // Counting starts at 1, so the decor view's first child is left out.
        println("over the activity:\n" + (1 until decor.childCount).joinToString("\n") { describe(decor.getChildAt(it), "  ") })
    }

    /**
     * Indent grows by two spaces per level; starting from two, it reaches 10 at the fifth level
     * down, where children are only counted.
     */
    private fun describe(view: View?, indent: String): String {
        if (view == null) return "${indent}nothing shown"
        // Width and height are the laid-out size, so 0x0 means the view has not been laid out.
        val line = "$indent${view.javaClass.simpleName} ${view.width}x${view.height}" +
            if (view.visibility == View.VISIBLE) "" else " (hidden)"
        val group = view as? ViewGroup ?: return line
        if (indent.length >= 10) return line + " (${group.childCount} children)"
        val children = (0 until group.childCount).joinToString("") { "\n" + describe(group.getChildAt(it), "$indent  ") }
        return line + children
    }
}
