/*
 * Plays a multi-view stream on a full-size surface and hosts a picture-in-picture player fragment
 * in a child frame. onViewCreated builds a DvbServicePlayer, attaches its listeners through
 * initPlayer, gives it the surface once that surface exists, and adds PlayerPipFragment. A left or
 * right key-up tunes the player to one fixed URI and then posts prepareAsync. The prepared
 * listener starts playback only when the view model has a current channel. The player is released
 * in onPause and rebuilt in onResume, so after a pause the field can hold a new instance.
 */
package android.sptek.stb.iptvplayer2

import android.graphics.PixelFormat
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.skb.btv.framework.media.DvbServicePlayer
import com.skb.btv.framework.media.core.MediaPlayer
import kotlinx.android.synthetic.main.multiview_view.*

class MultiViewFragment : Fragment() {
    // Bound to the looper of the thread that constructs the fragment; it defers prepareAsync until
    // after the tune call.
    private val mHandler = Handler()

    companion object {
        internal val TAG = MultiViewFragment::class.java.simpleName

        fun newInstance(): MultiViewFragment {
            return MultiViewFragment()
        }
    }

    internal lateinit var viewModel: MultiViewModel
    private lateinit var mainDvbServicePlayer: DvbServicePlayer
    /** Set when onPause releases the player, so that onResume builds a new one. */
    private var mainDvbServicePlayerReleased = false
    private lateinit var pipPlayerFragment: PlayerPipFragment

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.multiview_view, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(MultiViewModel::class.java)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainDvbServicePlayer = DvbServicePlayer(requireContext().applicationContext)
        initPlayer(mainDvbServicePlayer)
        main_multiview_video_view.keepScreenOn = true
        // The callback reads the mainDvbServicePlayer property when the surface is created, so a
        // player rebuilt in onResume gets the display of a recreated surface.
        main_multiview_video_view.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(
                holder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int
            ) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
            }

            override fun surfaceCreated(holder: SurfaceHolder) {
                mainDvbServicePlayer.setDisplay(holder)
            }

        })
        main_multiview_video_view.holder.setFormat(PixelFormat.TRANSPARENT);

        // The PiP fragment goes into pip_player_frame on the back stack and receives every key-up
        // other than left and right.
        pipPlayerFragment = PlayerPipFragment()
        val transaction = childFragmentManager.beginTransaction()
        transaction.add(R.id.pip_player_frame, pipPlayerFragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    private fun initPlayer(initMediaPlayer: DvbServicePlayer?) {
        // A null player is ignored. The prepared listener reads viewModel when it fires and starts
        // playback only if currentChannelInfo is non-null, that is, only if currentPosition lies
        // inside the loaded list; otherwise the player stays prepared but idle. The other
        // listeners only log.
        initMediaPlayer?.let { mediaPlayer ->
            mediaPlayer.setOnPreparedListener { player: MediaPlayer ->
                viewModel.currentChannelInfo?.run {
                    val text = "CH No. " + this.channelNum.toString() + " - " + channelName
                    Log.i(TAG, "onPrepared : CH No. $text")
                    mediaPlayer.start()
                }
            }

            mediaPlayer.setOnInfoListener { player: MediaPlayer, what: Int, extra: Int ->
                Log.e("IPTV_CALLBACK", "onInfo - what : $what extra : $extra")
                return@setOnInfoListener false
            }

            mediaPlayer.setOnCompletionListener { player ->
                Log.e(
                    "IPTV_CALLBACK",
                    "onCompletion"
                )
            }

            mediaPlayer.setOnErrorListener { player: MediaPlayer, what: Int, extra: Int ->
                Log.e(
                    "IPTV_CALLBACK",
                    "onError - what : $what extra : $extra"
                )
                return@setOnErrorListener false
            }
        }
    }

    // Because it is posted, prepareAsync runs on a later turn of the handler's message loop rather
    // than inside the tune call.
    private val mediaPrepareRunnable = object : Runnable {
        override fun run() {
            mainDvbServicePlayer.prepareAsync()
        }
    }

    // Tunes to a fixed URI that carries three view entries and a viewmode value, then schedules
    // preparation; each call tunes the same URI again.
    private fun setTV() {
        val multiViewUri =
            "skbsmv://reserved/?view1=skbiptv://239.192.67.99:49220?ch=7&ci=0&cp=0&pp=62&vp=62&vc=36&ap=63&ac=129&" +
                    "view2=skbiptv://239.192.67.100:49220?ch=9&ci=0&cp=0&pp=52&vp=52&vc=36&ap=53&ac=129&" +
                    "view3=skbiptv://239.192.67.101:49220?ch=11&ci=0&cp=0&pp=1215&vp=1215&vc=36&ap=1216&ac=129&viewmode=0"

        mainDvbServicePlayer.tune(
            multiViewUri
        )
        mHandler.post(mediaPrepareRunnable)
    }

    // Returns true in every case, so each key-up counts as consumed even when the PiP fragment's
    // onKeyUp returns false.
    fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                setTV()
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                setTV()
            }
            else -> {
                pipPlayerFragment.onKeyUp(keyCode, event)
            }
        }
        return true
    }

    override fun onPause() {
        // The release happens on every pause, so no playback continues while the fragment is
        // paused.
        mainDvbServicePlayer.release()
        mainDvbServicePlayerReleased = true
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // A released player plays no more: a new one takes the surface the host creates again and
        // the tune of the next left or right key.
        if (mainDvbServicePlayerReleased) {
            mainDvbServicePlayerReleased = false
            mainDvbServicePlayer = DvbServicePlayer(requireContext().applicationContext)
            initPlayer(mainDvbServicePlayer)
        }
    }
}
