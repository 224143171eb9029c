package android.sptek.stb.iptvplayer2

import android.app.Dialog
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = Remote.launch()
    }

    private fun openMenu(): Dialog {
        Remote.press(activity, KeyEvent.KEYCODE_UNKNOWN, 438)
        return ShadowDialog.getLatestDialog()
    }

    private fun iptv(): PlayerMainFragment {
        openMenu().findViewById<Button>(R.id.menu_iptv).performClick()
        Remote.idle()
        return activity.supportFragmentManager.findFragmentById(R.id.player_fragment_layout) as PlayerMainFragment
    }

    private fun tunedChannel(): String =
        Remote.calls("DvbServicePlayer").last { it.startsWith("tune(") }.substringAfter("?ch=").substringBefore("&")

    private fun text(fragment: BasePlayerFragment, id: Int) = fragment.requireView().findViewById<TextView>(id).text.toString()

    private fun spinner(fragment: BasePlayerFragment) = fragment.requireView().findViewById<Spinner>(R.id.channel_list_spinner)

    @Test
    fun menuOffersTheOtherModesAndClosesAfterFiveSeconds() {
        val menu = openMenu()
        assertEquals(View.GONE, menu.findViewById<View>(R.id.menu_vod).visibility)
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.menu_iptv).visibility)
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertFalse(menu.isShowing)
    }

    @Test
    fun iptvModeListsTheChannelsByNumberAndTunesTheSelectedOne() {
        ShadowLog.clear()
        val main = iptv()
        val adapter = spinner(main).adapter
        val rows = (0 until adapter.count).map {
            adapter.getView(it, null, spinner(main)).findViewById<TextView>(R.id.tv_title).text.toString()
        }
        assertEquals(listOf("ch : 1   , Channel One", "ch : 5   , UHD Five", "ch : 11   , Sports 11",
            "ch : 12   , News 12", "ch : 105   , Kids 105", "ch : 123   , Movies 123"), rows)
        val tune = "tune(skbiptv://127.0.0.1:5001?ch=1&ci=0&cp=0&pp=101&vp=101&vc=27&ap=201&ac=15&ap1=301&ac1=129&lf=1)"
        assertEquals(listOf(tune, "prepareAsync()"), Remote.calls("DvbServicePlayer").filter { it.startsWith("tune") || it.startsWith("prepare") })
        assertEquals("start()", Remote.calls("DvbServicePlayer").last())
        assertEquals("1", text(main, R.id.top_channel_number_textView))
        assertEquals("Channel One", text(main, R.id.top_channel_name_textView))
        val label = main.requireView().findViewById<View>(R.id.top_channel_label_panel)
        assertEquals(View.VISIBLE, label.visibility)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(View.INVISIBLE, label.visibility)

        spinner(main).setSelection(4)
        Remote.idle()
        assertEquals("105", tunedChannel())
        assertEquals("Kids 105", text(main, R.id.top_channel_name_textView))
    }

    @Test
    fun channelKeysStepThroughTheListAndWrapAtBothEnds() {
        val main = iptv()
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
        Remote.press(activity, KeyEvent.KEYCODE_1)
        assertEquals("1 Channel One\n11 Sports 11\n12 News 12\n105 Kids 105\n123 Movies 123", panel.text.toString())
        Remote.press(activity, KeyEvent.KEYCODE_2)
        assertEquals("12 News 12\n123 Movies 123", panel.text.toString())
        assertEquals(View.VISIBLE, panel.visibility)
        Remote.press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("12", tunedChannel())
        assertEquals(View.INVISIBLE, panel.visibility)
    }

    @Test
    fun okWithNoSearchLogsTheStatsReport() {
        iptv()
        ShadowLog.clear()
        Remote.press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(Remote.calls("player").single().startsWith("kgs : uri=skbiptv://127.0.0.1:5001?ch=1&"))
    }

    @Test
    fun enterInIptvModeSwitchesToVod() {
        iptv()
        Remote.press(activity, KeyEvent.KEYCODE_ENTER)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.player_fragment_layout) is VodViewFragment)
    }
}
