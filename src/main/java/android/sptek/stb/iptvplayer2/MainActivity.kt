/*
 * Runs a TV player screen that puts one of three player fragments (live IPTV, multiview, VOD) into
 * a single container, with an optional picture-in-picture fragment on top. The screenMode field
 * records which fragment is active. Each change*Mode method does nothing when that mode is already
 * active; otherwise it removes the other fragments, flushes that removal with
 * executePendingTransactions, then adds its own fragment. onKeyUp routes key releases: certain
 * keys open a mode-selection dialog that closes itself after a timeout; in IPTV mode other keys
 * toggle or close the PiP or go to a player fragment; in the other modes every key goes to the
 * active fragment. The PiP container and a test SurfaceView can be dragged, which rewrites their
 * ConstraintLayout constraints.
 */
package android.sptek.stb.iptvplayer2

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.skb.btv.framework.media.DvbServicePlayer
import com.sptek.stb.iptvplayer2.R

/**
 * Besides the activity lifecycle, it serves as the drawer's item listener and as an IMainControl
 * implementation.
 */
class MainActivity    : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, IMainControl {

    private val TAG :String = MainActivity::class.java.simpleName
    /**
     * Each mode owns one fragment tag in player_fragment_layout: IPTV uses "MAIN", MULTIVIEW uses
     * "MULTI" and VOD uses "VOD".
     */
    enum class ScreenMode {
        SCREEN_MODE_IPTV, SCREEN_MODE_MULTIVIEW, SCREEN_MODE_VOD
    }

    /**
     * Gates both setPipTest and the release in onPause. mediaPlayer is lateinit and is only
     * assigned when this is true, so reading it while this is false throws
     * UninitializedPropertyAccessException.
     */
    private var enablePipTest: Boolean = false

    /**
     * Starts as IPTV, so the changeVodViewMode call in onCreate passes its guard and performs the
     * first fragment add.
     */
    private var screenMode: ScreenMode = ScreenMode.SCREEN_MODE_IPTV

    /**
     * changeIptvMode replaces this with a new instance on every switch, while the multiview and
     * VOD fragments are the same instances each time.
     */
    private var mainPlayerFragment: PlayerMainFragment   = PlayerMainFragment()
    private var multiviewPlayerFragment = MultiViewFragment()
    private var vodPlayerFragment = VodViewFragment()
    /**
     * Null whenever togglePip has not added a PiP fragment or has just removed it.
     */
    private var pipPlayerFragment: PlayerPipFragment? = null

    var mMainMenuDialog: Dialog? = null
    /**
     * Both drag handlers share these: ACTION_DOWN fills the window position and stores the
     * finger's offset from the view's top-left corner, and ACTION_MOVE reads that offset back.
     */
    var pipPlayerFirstTouchPosition = FloatArray(2)
    var pipPlayerWindowPosition = IntArray(2)
    private lateinit var   mediaPlayer: DvbServicePlayer


    var startTest = false

    /**
     * Alternates VOD for 3 s and IPTV for 5 s while startTest is true. Thread.sleep blocks
     * whichever thread runs it, so the mode changes are sent back with runOnUiThread. The menu
     * keys in onKeyUp clear startTest, which ends the loop after the current sleep.
     */
    private val testRunnable = Runnable {
        while (startTest) {
            runOnUiThread { changeVodViewMode() }
            Thread.sleep(3000)
            runOnUiThread { changeIptvMode() }
            Thread.sleep(5000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val navView: NavigationView = findViewById(R.id.nav_view)
        navView.setNavigationItemSelectedListener(this)

        // screenMode is still IPTV here and pipPlayerFragment is null, so only the second
        // transaction in changeVodViewMode runs and the VOD fragment becomes the first content.
        changeVodViewMode()

        // Pins the PiP container's left edge to the parent's left with zero margin. It leaves the
        // other constraints as cloned.
        findViewById<FrameLayout>(R.id.pip_player_fragment_layout).setOnClickListener{
            with(ConstraintSet()){
                clone(findViewById<FrameLayout>(R.id.pip_player_fragment_layout).parent as ConstraintLayout)
                connect(findViewById<FrameLayout>(R.id.pip_player_fragment_layout).id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
                applyTo(findViewById<FrameLayout>(R.id.pip_player_fragment_layout).parent as ConstraintLayout)
            }
        }

        // Drag: the new left and top margins are the finger position minus the offset stored on
        // ACTION_DOWN. Right and bottom are cleared so that only left and top place the view.
        // Example: view at x=100, finger down at rawX=130 gives an offset of 30; a move to
        // rawX=250 sets the left margin to 220. Returning true consumes every event.
        findViewById<FrameLayout>(R.id.pip_player_fragment_layout).setOnTouchListener{v, event->
            when(event.action){
                MotionEvent.ACTION_DOWN->{
                    findViewById<FrameLayout>(R.id.pip_player_fragment_layout).getLocationInWindow(pipPlayerWindowPosition)
                    pipPlayerFirstTouchPosition[0] = event.rawX - pipPlayerWindowPosition[0]
                    pipPlayerFirstTouchPosition[1] = event.rawY - pipPlayerWindowPosition[1]
                }
                MotionEvent.ACTION_MOVE->{
                    val x = event.rawX - pipPlayerFirstTouchPosition[0]
                    val y = event.rawY - pipPlayerFirstTouchPosition[1]
                    with(ConstraintSet()){
                        clone(findViewById<FrameLayout>(R.id.pip_player_fragment_layout).parent as ConstraintLayout)
                        connect(findViewById<FrameLayout>(R.id.pip_player_fragment_layout).id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, x.toInt())
                        clear(findViewById<FrameLayout>(R.id.pip_player_fragment_layout).id, ConstraintSet.RIGHT)
                        connect(findViewById<FrameLayout>(R.id.pip_player_fragment_layout).id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, y.toInt())
                        clear(findViewById<FrameLayout>(R.id.pip_player_fragment_layout).id, ConstraintSet.BOTTOM)
                        applyTo(findViewById<FrameLayout>(R.id.pip_player_fragment_layout).parent as ConstraintLayout)
                    }
                }
            }
            true
        }

        // Same drag logic for the test surface, using the touched view v instead of a fresh
        // lookup.
        findViewById<SurfaceView>(R.id.test_surfaceView).setOnTouchListener{v, event->
            when(event.action){
                MotionEvent.ACTION_DOWN->{
                    v.getLocationInWindow(pipPlayerWindowPosition)
                    pipPlayerFirstTouchPosition[0] = event.rawX - pipPlayerWindowPosition[0]
                    pipPlayerFirstTouchPosition[1] = event.rawY - pipPlayerWindowPosition[1]
                }
                MotionEvent.ACTION_MOVE->{
                    val x = event.rawX - pipPlayerFirstTouchPosition[0]
                    val y = event.rawY - pipPlayerFirstTouchPosition[1]
                    with(ConstraintSet()){
                        clone(v.parent as ConstraintLayout)
                        connect(v.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, x.toInt())
                        clear(v.id, ConstraintSet.RIGHT)
                        connect(v.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, y.toInt())
                        clear(v.id, ConstraintSet.BOTTOM)
                        applyTo(v.parent as ConstraintLayout)
                    }
                }
            }
            true
        }

        // Returns at once unless enablePipTest is set.
        setPipTest()

    }

    override fun onBackPressed() {
        // Back closes an open drawer first; only with the drawer closed does the default back
        // handling run.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        return when (item.itemId) {
            R.id.action_settings -> true
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Drawer items trigger no action beyond closing the drawer and being marked as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // These codes open the menu in every screen mode and stop the test loop. Returning false
        // here skips the super call at the end.
        if (event.scanCode == 438 ||  event.scanCode == 290 || event.keyCode == 387) {
            showMenu()
            startTest = false
            return false
        } else {
            // In IPTV mode BACK closes a visible PiP and ENTER switches to VOD. A BACK with no PiP
            // visible falls through to the mapping below.
            if (screenMode == ScreenMode.SCREEN_MODE_IPTV) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (isPipFragmentVisible()) {
                        togglePip()
                        return false
                    }
                } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    changeVodViewMode()
                    return false
                }


                Log.i(TAG,event.toString())
                // 1: close pip, 2: toggle pip, 3: show menu
                var upKey:Int = -1

                // keyCode is matched first, and scanCode is only consulted when no keyCode branch
                // matched. So KEYCODE_GUIDE yields 2 whatever its scan code is.
                when(event.keyCode){
                    KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ->{
                        upKey = 3
                    }
                    KeyEvent.KEYCODE_GUIDE ->{
                        upKey = 2
                    }
                    KeyEvent.KEYCODE_BUTTON_9, 387 ->{
                        upKey = 3
                    }
                    388->{
                        upKey = 2
                    }
                    else -> {
                        when(event.scanCode){
                            174, 288->{
                                upKey = 1
                            }

                            291, 358 -> {
                                upKey = 2
                            }

                            438->{
                                upKey = 3
                            }
                        }
                    }
                }

                // Any key left at -1 is handed to the PiP fragment while it is visible, and
                // otherwise to the main player fragment.
                when(upKey){
                    1 ->{
                        if (isPipFragmentVisible()) {
                            togglePip()
                        }
                    }
                    2 ->{
                        togglePip()
                    }
                    3 ->{
                        // MENU
                        showMenu()
                    }
                    else ->{
                        if (isPipFragmentVisible()) {
                            pipPlayerFragment?.onKeyUp(keyCode, event)
                        } else {
                            mainPlayerFragment.onKeyUp(keyCode, event)
                        }
                    }
                }
            } else if (screenMode == ScreenMode.SCREEN_MODE_MULTIVIEW) {
                multiviewPlayerFragment.onKeyUp(keyCode, event)
            } else if (screenMode == ScreenMode.SCREEN_MODE_VOD) {
                vodPlayerFragment.onKeyUp(keyCode, event)
            }
        }

        // Every path except the early returns also passes the event to the default handling.
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Created during construction, so it posts to the looper of the thread that builds the
     * activity; both the menu timeout and the test player's prepare call go through it.
     */
    private val mHandler = Handler()
    /**
     * Cancels a pending auto-dismiss and closes the dialog so neither outlives the pause. The test
     * player is released only when setPipTest created it.
     */
    override fun onPause() {
        mHandler.removeCallbacks(dismissMenuRunnable)
        mMainMenuDialog?.dismiss()
        if (enablePipTest) {
            mediaPlayer.release()
        }


        super.onPause()
    }

    fun isPipFragmentVisible(): Boolean {
        // False both when no PiP fragment exists and when one exists but is not visible.
        return pipPlayerFragment?.isVisible ?: false
    }

    /**
     * One transaction either removes the PiP fragment, drops the reference and hides its
     * container, or shows the container and adds a fragment under tag "PIP" if the manager has
     * none. show is applied in the adding branch whether or not a new fragment was just added.
     */
    fun togglePip() {
        val visible = isPipFragmentVisible()
        supportFragmentManager.beginTransaction().run {
            if (visible) {
                remove(pipPlayerFragment!!)
                pipPlayerFragment = null
                findViewById<FrameLayout>(R.id.pip_player_fragment_layout).visibility = View.INVISIBLE

            } else {
                findViewById<FrameLayout>(R.id.pip_player_fragment_layout).visibility = View.VISIBLE
                if (supportFragmentManager.findFragmentByTag("PIP") == null) {
                    pipPlayerFragment = PlayerPipFragment()
                    add(R.id.pip_player_fragment_layout, pipPlayerFragment!!, "PIP")
                }
                show(pipPlayerFragment!!)
            }
            commit()
        }

    }

    private val dismissMenuRunnable = Runnable {
        mMainMenuDialog?.dismiss()
    }

    fun showMenu() {
        // Each call replaces any open dialog and restarts the 5-second auto-dismiss, so repeated
        // menu key presses keep the menu open for another 5 s.
        mMainMenuDialog?.dismiss()

        mHandler.removeCallbacks(dismissMenuRunnable)
        mHandler.postDelayed(dismissMenuRunnable, 5000)
        val view = LayoutInflater.from(this@MainActivity).inflate(R.layout.main_menu_view, null)

        // Hides the button for the current mode, so the menu only offers the two other modes.
        when (screenMode) {
            ScreenMode.SCREEN_MODE_IPTV -> {
                view.findViewById<Button>(R.id.menu_iptv).visibility = View.GONE
            }
            ScreenMode.SCREEN_MODE_MULTIVIEW -> {
                view.findViewById<Button>(R.id.menu_multiview).visibility = View.GONE
            }
            ScreenMode.SCREEN_MODE_VOD -> {
                view.findViewById<Button>(R.id.menu_vod).visibility = View.GONE
            }
        }

        view.findViewById<Button>(R.id.menu_iptv).setOnClickListener {
            changeIptvMode()
            mMainMenuDialog?.dismiss()
        }

        view.findViewById<Button>(R.id.menu_multiview).setOnClickListener {
            changeMultiViewMode()
            mMainMenuDialog?.dismiss()
        }

        view.findViewById<Button>(R.id.menu_vod).setOnClickListener {
            changeVodViewMode()
            mMainMenuDialog?.dismiss()
        }

        // A new dialog is built on each call. It can be closed with back or by a touch outside it,
        // as well as by the timer.
        mMainMenuDialog = Dialog(this@MainActivity)
        mMainMenuDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mMainMenuDialog?.setContentView(view)
        mMainMenuDialog?.setCanceledOnTouchOutside(true)
        mMainMenuDialog?.setCancelable(true)
        mMainMenuDialog?.show()

    }

    fun changeIptvMode() {
        // The guard makes a repeat request a no-op, so no fragment is torn down and re-added for
        // the mode already shown.
        if (screenMode != ScreenMode.SCREEN_MODE_IPTV) {
            screenMode = ScreenMode.SCREEN_MODE_IPTV
            findViewById<FrameLayout>(R.id.pip_player_fragment_layout).visibility = View.VISIBLE
            supportFragmentManager.beginTransaction().run {
                remove(multiviewPlayerFragment)
                remove(vodPlayerFragment)
                commit()
                // Flushing the removals before the add means the old fragments leave the container
                // before the new main fragment is attached.
                supportFragmentManager.executePendingTransactions()

                // A new PlayerMainFragment is created on each switch into IPTV and added under tag
                // "MAIN".
                mainPlayerFragment = PlayerMainFragment()
                supportFragmentManager.beginTransaction().run {
                    add(R.id.player_fragment_layout, mainPlayerFragment, "MAIN")
                    commit()
                }

            }
        }
    }

    fun changeMultiViewMode() {
        if (screenMode != ScreenMode.SCREEN_MODE_MULTIVIEW) {
            screenMode = ScreenMode.SCREEN_MODE_MULTIVIEW
            // The PiP container is hidden here and made visible again only by changeIptvMode or
            // togglePip.
            findViewById<FrameLayout>(R.id.pip_player_fragment_layout).visibility = View.INVISIBLE
            supportFragmentManager.beginTransaction().run {
                remove(mainPlayerFragment)
                // The PiP fragment is removed only if one exists. The pipPlayerFragment reference
                // itself is left unchanged.
                if (pipPlayerFragment != null) {
                    remove(pipPlayerFragment!!)
                }
                remove(vodPlayerFragment)
                commit()
                // The removals finish before the multiview fragment is added in a second
                // transaction.
                supportFragmentManager.executePendingTransactions()


                supportFragmentManager.beginTransaction().run {

                    add(R.id.player_fragment_layout, multiviewPlayerFragment, "MULTI")
                    commit()
                }

            }

        }
    }

    fun changeVodViewMode() {
        if (screenMode != ScreenMode.SCREEN_MODE_VOD) {
            screenMode = ScreenMode.SCREEN_MODE_VOD
            findViewById<FrameLayout>(R.id.pip_player_fragment_layout).visibility = View.INVISIBLE
            // This first transaction runs only when a PiP fragment exists, since it is the only
            // one that removes the PiP.
            if (pipPlayerFragment != null) {
                supportFragmentManager.beginTransaction().run {
                    remove(mainPlayerFragment)
                    remove(pipPlayerFragment!!)
                    remove(multiviewPlayerFragment)
                    commit()
                }
            }
            // Runs whether or not the transaction above was committed, so any pending removals
            // finish before the VOD fragment is added.
            supportFragmentManager.executePendingTransactions()

            supportFragmentManager.beginTransaction().run {
                // The main and multiview fragments are removed here whether or not the PiP branch
                // above ran.
                remove(mainPlayerFragment)
                remove(multiviewPlayerFragment)
                add(R.id.player_fragment_layout, vodPlayerFragment, "VOD")
                commit()
            }
        }
    }

    /**
     * The IMainControl close callback has no effect in this activity.
     */
    override fun onClose() {
    }

    private fun setPipTest() {
        if (!enablePipTest) {
            return;
        }
        // The player is created only on this path; the second constructor argument is passed as
        // given.
        mediaPlayer = DvbServicePlayer(applicationContext, 1)
        initPlayer(mediaPlayer)
        findViewById<SurfaceView>(R.id.test_surfaceView).visibility = View.VISIBLE
        // Playback cannot start before a surface exists. surfaceCreated attaches the display,
        // tunes to a fixed stream URI, and posts prepareAsync, which runs after this callback
        // returns; the prepared listener from initPlayer then starts playback.
        findViewById<SurfaceView>(R.id.test_surfaceView).holder.addCallback(object : SurfaceHolder.Callback{
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
            }

            override public fun surfaceCreated(holder: SurfaceHolder) {
                mediaPlayer.setDisplay(holder)
                mediaPlayer.tune("skbiptv://239.192.47.7:49220?ch=7&ci=0&cp=0&pp=1522&vp=1522&vc=27&ap=2522&ac=15&lf=1")
                mHandler.post(mediaPrepareRunnable)
            }
        });
        // Requests a transparent surface format for the test SurfaceView.
        findViewById<SurfaceView>(R.id.test_surfaceView).holder.setFormat(PixelFormat.TRANSPARENT);

    }


    /**
     * Posted from surfaceCreated, so prepareAsync runs after tune has been called.
     */
    private val mediaPrepareRunnable = Runnable {
        mediaPlayer.prepareAsync()
    }
    /**
     * Does nothing for a null player. Otherwise playback starts as soon as preparation completes.
     * The info and error listeners return false, which reports those events as not handled, and
     * completion has no action.
     */
    private fun initPlayer(initMediaPlayer: DvbServicePlayer?) {
        if (initMediaPlayer != null) {
            initMediaPlayer.setOnPreparedListener { initMediaPlayer.start() }
            initMediaPlayer.setOnInfoListener { _, _, _ -> false }
            initMediaPlayer.setOnCompletionListener {}
            initMediaPlayer.setOnErrorListener { _, _, _ ->  false }
        }
    }

    /**
     * onReceive only writes an error-level log line; it reads neither the context nor the intent.
     */
    val broadcastReceiver:BroadcastReceiver = object:BroadcastReceiver(){
        override fun onReceive(context : Context?, intent :Intent? ){
            Log.e("HAHAHA", "oRECV!!!!!!!!!!!!!")
        }
    }



}
