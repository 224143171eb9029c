/*
 * Covers VOD playback, the multiview mode, switching between modes and leaving and returning to
 * the app. Every test starts from a fresh launch in VOD mode. VOD playback is observed through the
 * VodPlayer log, which is cleared before each action so that each played() call sees a single
 * setDataSource. Live and multiview tuning are read from the DvbServicePlayer log.
 */
package android.sptek.stb.iptvplayer2

import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import com.skb.btv.framework.media.core.MediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class VodAndModesTest {
    private lateinit var activity: MainActivity
    /**
     * The VOD URIs in list order, taken from a fresh model, which the played URIs are compared
     * with by index.
     */
    private val list = VodViewModel().list

    @Before
    fun start() {
        activity = Remote.launch()
    }

    private fun vod() = Remote.playerFragment(activity) as VodViewFragment

    /** Runs [action], waits for VOD's thread, and returns the URI it set as the data source. */
    private fun played(action: () -> Unit): String {
        ShadowLog.clear()
        action()
        Remote.awaitCall("VodPlayer", "prepareAsync()")
        assertEquals("start()", Remote.calls("VodPlayer").last())
        val uri = Remote.calls("VodPlayer").single { it.startsWith("setDataSource(") }.removeSurrounding("setDataSource(", ")")
        assertEquals(uri, vod().requireView().findViewById<TextView>(R.id.top_channel_name_textView).text)
        return uri
    }

    @Test
    fun channelKeysPlayTheNextAndPreviousVodWrappingAndAnEndedVodIsFollowedByTheNext() {
        // From index 0, down plays 1 and up returns to 0. Up from 0 wraps to index 3, and down
        // from 3 wraps back to 0.
        assertEquals(list[0], played { Remote.createSurface(vod().requireView().findViewById<SurfaceView>(R.id.vod_main_video_view)) })
        assertEquals(list[1], played { Remote.press(activity, KeyEvent.KEYCODE_CHANNEL_DOWN) })
        assertEquals(list[0], played { Remote.press(activity, KeyEvent.KEYCODE_CHANNEL_UP) })
        assertEquals(list[3], played { Remote.press(activity, KeyEvent.KEYCODE_CHANNEL_UP) })
        assertEquals(list[0], played { Remote.press(activity, KeyEvent.KEYCODE_CHANNEL_DOWN) })
        val player = vod().mainVodPlayer
        // Reads the player's private completion listener by reflection and calls it as an ended
        // playback would. After index 0, it plays index 1.
        val onCompletion = ReflectionHelpers.getField<MediaPlayer.OnCompletionListener>(player, "onCompletionListener")
        assertEquals(list[1], played { onCompletion.onCompletion(player) })
    }

    @Test
    fun trickKeysShowTheSpeedAndTrickThePlayer() {
        val speed = vod().requireView().findViewById<TextView>(R.id.vod_play_speed_textView)
        // Fast-forward from normal goes to x0.8 (X008). Rewind from there returns to x1.0 (X010),
        // and rewind again goes to x-2.0 (BX020). Each check joins the speed label with the
        // argument of the last trick call.
        for ((key, shown) in listOf(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD to "x0.8 X008",
                KeyEvent.KEYCODE_MEDIA_REWIND to "x1.0 X010", KeyEvent.KEYCODE_MEDIA_REWIND to "x-2.0 BX020")) {
            Remote.press(activity, key)
            assertEquals(shown, "${speed.text} ${Remote.calls("VodPlayer").last().removeSurrounding("trick(", ")")}")
        }
        assertEquals(View.VISIBLE, vod().requireView().findViewById<View>(R.id.top_vod_info_panel).visibility)
    }

    @Test
    fun multiviewTunesTheThreeViewsAndHandsOtherKeysToItsPip() {
        // The PIP is a child fragment held in the multiview's own pip_player_frame, not in the
        // activity's PIP frame.
        Remote.choose(activity, R.id.menu_multiview)
        val multiview = Remote.playerFragment(activity) as MultiViewFragment
        val pip = multiview.childFragmentManager.findFragmentById(R.id.pip_player_frame) as PlayerPipFragment
        assertSame(multiview.requireView().findViewById<FrameLayout>(R.id.pip_player_frame), pip.requireView().parent)
        assertTrue(multiview.requireView().findViewById<View>(R.id.main_multiview_video_view) is SurfaceView)

        // Each of DPAD_LEFT and DPAD_RIGHT tunes a multiview URI whose view1 is an IPTV URI, with
        // viewmode=0. prepareAsync follows directly, and start() comes at index 3.
        for (key in listOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT)) {
            ShadowLog.clear()
            Remote.press(activity, key)
            val calls = Remote.calls("DvbServicePlayer")
            assertTrue(calls[0].startsWith("tune(skbsmv://reserved/?view1=skbiptv://"))
            assertTrue(calls[0].endsWith("&viewmode=0)"))
            assertEquals(listOf("prepareAsync()", "start()"), listOf(calls[1], calls[3]))
        }
        // Channel keys go to the multiview's PIP, moving its spinner to row 1.
        Remote.press(activity, KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals(1, pip.requireView().findViewById<Spinner>(R.id.channel_list_spinner).selectedItemPosition)
    }

    @Test
    fun everyModeSwitchLeavesOnePlayerFragment() {
        // A 0 means the 172 key is pressed instead of a mode being picked. After every pick, the
        // main player slot must hold exactly one fragment of that mode's class. A PIP opened on
        // the way sits in another frame, so the filter by id leaves it out.
        val buttons = listOf(R.id.menu_multiview, R.id.menu_vod, R.id.menu_multiview, R.id.menu_iptv, R.id.menu_vod,
            R.id.menu_iptv, 0, R.id.menu_multiview, R.id.menu_iptv, 0, R.id.menu_vod)
        val modes = mapOf(R.id.menu_multiview to MultiViewFragment::class.java, R.id.menu_vod to VodViewFragment::class.java,
            R.id.menu_iptv to PlayerMainFragment::class.java)
        for (button in buttons) {
            if (button == 0) {
                Remote.press(activity, 172)
                continue
            }
            Remote.choose(activity, button)
            val players = activity.supportFragmentManager.fragments.filter { it.id == R.id.player_fragment_layout }
            assertEquals(listOf(modes[button]), players.map { it.javaClass })
        }
    }

    @Test
    fun leavingTheAppAndComingBackPlaysAgainOnANewPlayerInEveryMode() {
        // Creates the surface of the given video view in whichever fragment currently fills the
        // main slot.
        val surface = { id: Int -> Remote.createSurface(Remote.playerFragment(activity)!!.requireView().findViewById(id)) }
        assertEquals(list[0], played { surface(R.id.vod_main_video_view) })
        val released = vod().mainVodPlayer
        // After pause, stop, restart and resume, the VOD fragment holds a new player, which plays
        // list[0] again once the surface is recreated.
        Remote.leaveAndReturn()
        assertNotSame(released, vod().mainVodPlayer)
        assertEquals(list[0], played { surface(R.id.vod_main_video_view) })

        Remote.choose(activity, R.id.menu_iptv)
        // Moves live TV from channel 1 to 5. On return, the log opens with the old player's
        // release() and a new DvbServicePlayer(0), then has one tune to ch=5 and ends with
        // start().
        Remote.press(activity, KeyEvent.KEYCODE_CHANNEL_UP)
        ShadowLog.clear()
        Remote.leaveAndReturn()
        val live = Remote.calls("DvbServicePlayer")
        assertEquals(listOf("release()", "DvbServicePlayer(0)"), live.take(2))
        assertTrue(live.single { it.startsWith("tune(") }.contains("?ch=5&"))
        assertEquals("start()", live.last())

        Remote.choose(activity, R.id.menu_multiview)
        Remote.press(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        ShadowLog.clear()
        Remote.leaveAndReturn()
        // For multiview, a new player is created after the release. The surface must be recreated
        // before a view key tunes a multiview URI again.
        surface(R.id.main_multiview_video_view)
        Remote.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        val multiview = Remote.calls("DvbServicePlayer")
        assertTrue(multiview.indexOf("DvbServicePlayer(0)") > multiview.indexOf("release()"))
        assertTrue(multiview.last { it.startsWith("tune(") }.startsWith("tune(skbsmv://"))
        assertEquals("start()", multiview.last())
    }
}
