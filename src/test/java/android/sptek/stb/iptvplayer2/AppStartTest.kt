/*
 * Checks how the app starts: it launches into VOD mode with the app's uncaught-exception handler
 * installed and the picture-in-picture frame hidden. It then checks that playback of the first VOD
 * waits for the video view's surface. Once the surface exists, the test expects setDataSource,
 * prepareAsync, the posted onPrepared and start, in that order. Last, the VOD's name shows in the
 * top info panel, which hides three seconds later.
 */
package android.sptek.stb.iptvplayer2

import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * A fresh VodViewModel's first entry, which is the URI the app is expected to play first and
     * to show as the title.
     */
    private val first = VodViewModel().list[0]

    @Test
    fun opensInVodModeAndPlaysTheFirstVodOnceItsSurfaceExists() {
        val activity = Remote.launch()
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is IptvPlayer2Application.UncaughtExceptionHandlerApplication)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.pip_player_fragment_layout).visibility)
        val vod = Remote.playerFragment(activity) as VodViewFragment
        // Drops the log lines written during launch, so the VodPlayer calls read below come only
        // from the surface step.
        ShadowLog.clear()

        Remote.createSurface(vod.requireView().findViewById<SurfaceView>(R.id.vod_main_video_view))
        // The player is driven from VOD's own thread, so this polls the log for up to five
        // seconds. It then idles the main looper, which runs the onPrepared posted by prepareAsync
        // and so reaches start().
        Remote.awaitCall("VodPlayer", "prepareAsync()")

        assertEquals(listOf("setDataSource($first)", "prepareAsync()", "onPrepared($first)", "start()"),
            Remote.calls("VodPlayer").takeLast(4))
        val panel = vod.requireView().findViewById<View>(R.id.top_vod_info_panel)
        assertEquals(first, vod.requireView().findViewById<TextView>(R.id.top_channel_name_textView).text)
        assertEquals(View.VISIBLE, panel.visibility)
        // Moves the main looper's clock forward three seconds, which runs the delayed hide of the
        // info panel.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(View.INVISIBLE, panel.visibility)
    }
}
