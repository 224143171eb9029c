/*
 * Drives the live-TV side through the key and touch input a remote and host would send. It covers
 * the mode menu, IPTV channel listing and tuning, channel stepping, digit search, the stats
 * report, the picture-in-picture panel with its sizes and dragging, and the navigation drawer.
 * Every test starts from a fresh launch in VOD mode, and most switch to IPTV first through the
 * menu. Tuning is checked through the DvbServicePlayer log, where each tune call carries the
 * channel number in its ch= query value. The channel list used throughout is 1, 5, 11, 12, 105 and
 * 123.
 */
package android.sptek.stb.iptvplayer2

import android.sptek.stb.iptvplayer2.model.ChannelInfo
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LiveTvTest {
    /**
     * Set anew before each test, because each test relaunches the activity.
     */
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = Remote.launch()
    }

    /**
     * Switches to IPTV through the mode menu and asserts that the menu closed after the pick. It
     * then returns the fragment now in the main player slot.
     */
    private fun iptv(): PlayerMainFragment {
        assertFalse(Remote.choose(activity, R.id.menu_iptv).isShowing)
        return Remote.playerFragment(activity) as PlayerMainFragment
    }

    private fun tunedChannel(): String =
        Remote.calls("DvbServicePlayer").last { it.startsWith("tune(") }.substringAfter("?ch=").substringBefore("&")

    private fun text(fragment: BasePlayerFragment, id: Int) = fragment.requireView().findViewById<TextView>(id).text.toString()

    private fun spinner(fragment: BasePlayerFragment) = fragment.requireView().findViewById<Spinner>(R.id.channel_list_spinner)

    @Test
    fun menuOffersTheOtherModesAndClosesAfterFiveSeconds() {
        // The app starts in VOD, so the menu hides the VOD entry and offers IPTV.
        val menu = Remote.menu(activity)
        assertEquals(View.GONE, menu.findViewById<View>(R.id.menu_vod).visibility)
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.menu_iptv).visibility)
        // With no further input, the dialog dismisses itself after five seconds of looper time.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertFalse(menu.isShowing)
    }

    @Test
    fun everyMenuKeyOpensTheMenu() {
        iptv()
        // Each pair is a key code and a scan code. Every pair must open a new, showing dialog, and
        // in IPTV mode that dialog hides the IPTV entry.
        for ((keyCode, scanCode) in listOf(KeyEvent.KEYCODE_UNKNOWN to 290, 387 to 0, 90 to 0, 196 to 0)) {
            val before = ShadowDialog.getLatestDialog()
            Remote.press(activity, keyCode, scanCode)
            assertNotSame(before, ShadowDialog.getLatestDialog())
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.menu_iptv).visibility)
        }
    }

    @Test
    fun iptvModeListsTheChannelsByNumberAndTunesTheSelectedOne() {
        ShadowLog.clear()
        val main = iptv()
        val adapter = spinner(main).adapter
        // Renders each spinner row through the adapter to read the text the user sees. The rows
        // come out ordered by channel number.
        val rows = (0 until adapter.count).map {
            adapter.getView(it, null, spinner(main)).findViewById<TextView>(R.id.tv_title).text.toString()
        }
        assertEquals(listOf("ch : 1   , Channel One", "ch : 5   , UHD Five", "ch : 11   , Sports 11",
            "ch : 12   , News 12", "ch : 105   , Kids 105", "ch : 123   , Movies 123"), rows)
        // Entering IPTV tunes the first channel, 1, with exactly one tune followed by one
        // prepareAsync. start() comes last, after the posted prepare has run.
        val tune = "tune(skbiptv://127.0.0.1:5001?ch=1&ci=0&cp=0&pp=101&vp=101&vc=27&ap=201&ac=15&ap1=301&ac1=129&lf=1)"
        assertEquals(listOf(tune, "prepareAsync()"), Remote.calls("DvbServicePlayer").filter { it.startsWith("tune") || it.startsWith("prepare") })
        assertEquals("start()", Remote.calls("DvbServicePlayer").last())
        assertEquals("1", text(main, R.id.top_channel_number_textView))
        assertEquals("Channel One", text(main, R.id.top_channel_name_textView))
        val label = main.requireView().findViewById<View>(R.id.top_channel_label_panel)
        assertEquals(View.VISIBLE, label.visibility)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(View.INVISIBLE, label.visibility)

        // Row 4 is channel 105. The idle lets the spinner's selection callback run, which retunes
        // the channel and updates the name label.
        spinner(main).setSelection(4)
        Remote.idle()
        assertEquals("105", tunedChannel())
        assertEquals("Kids 105", text(main, R.id.top_channel_name_textView))
    }

    @Test
    fun channelKeysStepThroughTheListAndWrapAtBothEnds() {
        val main = iptv()
        // Down from the first channel, 1, wraps to the last, 123. Up from 123 wraps back to 1, and
        // up again gives 5, which leaves the spinner on row 1.
        Remote.press(activity, KeyEvent.KEYCODE_CHANNEL_DOWN)
        assertEquals("123", tunedChannel())
        Remote.press(activity, KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals("1", tunedChannel())
        Remote.press(activity, KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals("5", tunedChannel())
        assertEquals(1, spinner(main).selectedItemPosition)
    }

    @Test
    fun digitsListMatchingChannelsAndOkTunesTheExactOne() {
        val main = iptv()
        val panel = main.requireView().findViewById<TextView>(R.id.top_search_lchannel_list_panel)
        // Digits match channels by prefix: "1" lists every number starting with 1, and "12"
        // narrows the list to 12 and 123. OK then tunes the exact match, 12, and hides the panel.
        Remote.press(activity, KeyEvent.KEYCODE_1)
        assertEquals("1 Channel One\n11 Sports 11\n12 News 12\n105 Kids 105\n123 Movies 123", panel.text.toString())
        Remote.press(activity, KeyEvent.KEYCODE_2)
        assertEquals("12 News 12\n123 Movies 123", panel.text.toString())
        assertEquals(View.VISIBLE, panel.visibility)
        Remote.press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("12", tunedChannel())
        assertEquals(View.INVISIBLE, panel.visibility)

        // Two seconds after "1", a "0" still extends the search to "10", which lists only 105.
        // "10" is no channel number, so OK leaves channel 12 tuned.
        Remote.press(activity, KeyEvent.KEYCODE_1)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        Remote.press(activity, KeyEvent.KEYCODE_0)
        assertEquals("105 Kids 105", panel.text.toString())
        Remote.press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("12", tunedChannel())
        // The panel stays up two seconds after a digit and is hidden by the third second.
        Remote.press(activity, KeyEvent.KEYCODE_1)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(View.VISIBLE, panel.visibility)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(View.INVISIBLE, panel.visibility)
    }

    @Test
    fun okWithNoSearchLogsTheStatsReport() {
        iptv()
        ShadowLog.clear()
        Remote.press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        // With no digits typed, OK writes one line under the "player" tag that starts with "kgs :
        // " and then the live player's stats report, whose uri is the tuned channel 1.
        assertTrue(Remote.calls("player").single().startsWith("kgs : uri=skbiptv://127.0.0.1:5001?ch=1&"))
    }

    @Test
    fun enterInIptvModeSwitchesToVod() {
        iptv()
        Remote.press(activity, KeyEvent.KEYCODE_ENTER)
        assertTrue(Remote.playerFragment(activity) is VodViewFragment)
    }

    @Test
    fun pipKeysOpenAndCloseAPipThatPlaysTheChannelsThatAreNotHevc() {
        iptv()
        val frame = activity.findViewById<FrameLayout>(R.id.pip_player_fragment_layout)
        // Pairs of key code and scan code, in order. Presses at even indexes must show a PIP and
        // presses at odd indexes must close it, so BACK here closes the PIP.
        val keys = listOf(172 to 0, 388 to 0, KeyEvent.KEYCODE_UNKNOWN to 291, KeyEvent.KEYCODE_BACK to 0,
            KeyEvent.KEYCODE_UNKNOWN to 358, KeyEvent.KEYCODE_UNKNOWN to 174)
        for ((i, key) in keys.withIndex()) {
            Remote.press(activity, key.first, key.second)
            val pip = activity.supportFragmentManager.findFragmentByTag("PIP") as PlayerPipFragment?
            if (i % 2 == 0) {
                assertSame(frame, pip!!.requireView().parent)
                assertEquals(View.VISIBLE, frame.visibility)
                val adapter = spinner(pip).adapter
                // The PIP's list leaves out channel 5, which the main list has.
                assertEquals(listOf(1, 11, 12, 105, 123),
                    (0 until adapter.count).map { (adapter.getItem(it) as ChannelInfo).channelNum })
            } else {
                assertNull(pip)
                assertEquals(View.INVISIBLE, frame.visibility)
            }
        }
        // The BACK press went to closing the PIP, not to finishing the activity.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun keysGoToTheShownPipAndDpadLeftCyclesItsSizeTopLeft() {
        val main = iptv()
        // Opens the PIP. While it shows, channel and digit keys go to it: up moves its spinner
        // from 11's predecessor 1 to row 1, channel 11, and its player tunes 11. The main fragment
        // keeps row 0 and an empty search panel.
        Remote.press(activity, 172)
        val pip = activity.supportFragmentManager.findFragmentByTag("PIP") as PlayerPipFragment
        Remote.press(activity, KeyEvent.KEYCODE_CHANNEL_UP)
        Remote.press(activity, KeyEvent.KEYCODE_1)
        Remote.press(activity, KeyEvent.KEYCODE_2)
        assertEquals(1, spinner(pip).selectedItemPosition)
        assertEquals("11", tunedChannel())
        assertEquals("12 News 12\n123 Movies 123", text(pip, R.id.top_search_lchannel_list_panel))
        assertEquals(0, spinner(main).selectedItemPosition)
        assertEquals("", text(main, R.id.top_search_lchannel_list_panel))

        // Re-reads the layout params on every call, so each check sees them as they are after that
        // press.
        val params = { activity.findViewById<View>(R.id.pip_player_fragment_layout).layoutParams as ConstraintLayout.LayoutParams }
        // Each DPAD_LEFT raises the PIP's height share by a tenth, up to 0.5, and the next press
        // wraps back to 0.1. Every size is anchored to the parent's top-left corner.
        for (percent in listOf(0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.1f)) {
            Remote.press(activity, KeyEvent.KEYCODE_DPAD_LEFT)
            assertEquals(percent, params().matchConstraintPercentHeight)
            assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, params().leftToLeft)
            assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, params().topToTop)
            assertEquals(ConstraintLayout.LayoutParams.UNSET, params().rightToRight)
            assertEquals(ConstraintLayout.LayoutParams.UNSET, params().bottomToBottom)
        }
    }

    @Test
    fun draggingThePipMovesItByTheFingersOffset() {
        iptv()
        Remote.press(activity, 172)
        val frame = activity.findViewById<FrameLayout>(R.id.pip_player_fragment_layout)
        // The frame's on-screen position. The touch goes down 30,20 into the frame and moves to
        // 80,60, a move of 50 by 40, so the margins end at the start position plus 50 and plus 40.
        val at = IntArray(2).also { frame.getLocationInWindow(it) }
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 30f, at[1] + 20f, 0)
        frame.dispatchTouchEvent(down)
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, at[0] + 80f, at[1] + 60f, 0))
        val params = frame.layoutParams as ConstraintLayout.LayoutParams
        assertEquals(at[0] + 50, params.leftMargin)
        assertEquals(at[1] + 40, params.topMargin)
        assertEquals(ConstraintLayout.LayoutParams.UNSET, params.rightToRight)
    }

    @Test
    fun backClosesTheOpenDrawerAndTheOptionsMenuHoldsSettings() {
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        // The host's frames: the drawer slides shut over a second of them.
        val settle = {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            drawer.computeScroll()
            Remote.idle()
        }
        // Opens the drawer without animation. BACK must close it rather than finish the activity.
        drawer.openDrawer(GravityCompat.START, false)
        Remote.press(activity, KeyEvent.KEYCODE_BACK)
        settle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(activity.isFinishing)

        drawer.openDrawer(GravityCompat.START, false)
        // Choosing Settings in the drawer closes the drawer. The toolbar's options menu also holds
        // a Settings item.
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.action_settings, 0)
        settle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        val actionBar = activity.findViewById<Toolbar>(R.id.action_bar)
        assertEquals("Settings", actionBar.menu.findItem(R.id.action_settings).title)
    }
}
