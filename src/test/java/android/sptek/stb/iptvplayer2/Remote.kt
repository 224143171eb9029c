package android.sptek.stb.iptvplayer2

import android.app.Dialog
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** Drives the app as its host and a remote do: launch, keys, surfaces, the player's log. */
object Remote {
    private lateinit var host: ActivityController<MainActivity>

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { host = it }.get()

    /** The user leaves the app and comes back: the host pauses, stops, restarts and resumes it. */
    fun leaveAndReturn() {
        host.pause().stop().restart().resume()
        idle()
    }

    /** ACTION_DOWN then ACTION_UP, as a remote sends a key, then the main looper runs. */
    fun press(activity: MainActivity, keyCode: Int, scanCode: Int = 0) {
        val now = SystemClock.uptimeMillis()
        for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            activity.dispatchKeyEvent(KeyEvent(now, now, action, keyCode, 0, 0, 0, scanCode))
        }
        idle()
    }

    /** Opens the mode menu with its scan code. */
    fun menu(activity: MainActivity): Dialog {
        press(activity, KeyEvent.KEYCODE_UNKNOWN, 438)
        return ShadowDialog.getLatestDialog()
    }

    /** Picks a mode in the menu; returns the menu. */
    fun choose(activity: MainActivity, button: Int): Dialog = menu(activity).also {
        it.findViewById<View>(button).performClick()
        idle()
    }

    fun playerFragment(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.player_fragment_layout)

    /** What the host does when a SurfaceView's surface comes up. */
    fun createSurface(view: SurfaceView) {
        val holder = shadowOf(view).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The calls the player stand-in logged under [tag], oldest first. */
    fun calls(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

    /** Waits for VOD's own thread to reach the player with [call], then runs the main looper. */
    fun awaitCall(tag: String, call: String) {
        val deadline = System.currentTimeMillis() + 5000
        while (calls(tag).none { it == call } && System.currentTimeMillis() < deadline) Thread.sleep(10)
        idle()
    }
}
