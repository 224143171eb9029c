/*
 * Plays VOD items from VodViewModel on a surface, with channel keys changing the item and
 * fast-forward and rewind changing the trick speed. onViewCreated builds the player and its
 * listeners. The surface callback starts the item at index 0, and each completion moves on to
 * viewModel.nextIndex(). Speed changes reach vodSpeed through the view model's LiveData, and
 * vodSpeed shows the info panel and calls trick. onPause releases the player and onResume builds a
 * new one.
 */
package android.sptek.stb.iptvplayer2

import android.graphics.PixelFormat
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.skb.btv.framework.media.VodPlayer
import com.skb.btv.framework.media.core.MediaPlayer
import java.util.Locale

class VodViewFragment : Fragment() {

    companion object {

        val TAG = VodViewFragment::class.java.simpleName

        fun newInstance() = VodViewFragment()
    }

    lateinit var viewModel: VodViewModel
    lateinit var mainVodPlayer: VodPlayer
    /** Set when onPause releases the player, so that onResume builds a new one. */
    private var mainVodPlayerReleased = false
    private val mHandler = Handler()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.vod_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so index and speed state belong to this fragment, not the
        // activity.
        viewModel = ViewModelProvider(this)[VodViewModel::class.java]

        val currentVodSpeed = viewModel.getCurrentVodSpeed()
        currentVodSpeed.observe(viewLifecycleOwner, Observer {
            // Only the pair's second member, the trick speed, is used.
            vodSpeed(it.second)
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainVodPlayer = VodPlayer(requireContext().applicationContext)
        initPlayer(mainVodPlayer)

        requireView().findViewById<SurfaceView>(R.id.vod_main_video_view).apply {
            keepScreenOn = true
            holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    // Setting the display to null before the new holder detaches any earlier
                    // surface, and each new surface restarts the list at index 0.
                    mainVodPlayer.reset()
                    mainVodPlayer.setDisplay(null)
                    mainVodPlayer.setDisplay(holder)
                    playVod(0)
                }

                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

                override fun surfaceDestroyed(holder: SurfaceHolder) {}
            })
            holder.setFormat(PixelFormat.TRANSPARENT)
        }
    }

    private fun initPlayer(initMediaPlayer: VodPlayer?) {
        if (initMediaPlayer != null) {
            // Fires after prepareAsync in playFileVod, so start only happens once the source is
            // ready; it starts the current field rather than the listener's argument.
            initMediaPlayer.setOnPreparedListener {
                mainVodPlayer.start()
            }
            initMediaPlayer.setOnInfoListener { _, what, extra ->
                Log.e(TAG, "onInfo - what : $what extra : $extra")
                false
            }
            // Completion advances, so items play one after another without input.
            initMediaPlayer.setOnCompletionListener {
                Log.e(TAG, "onCompletion")
                playVod(viewModel.nextIndex())
            }
            initMediaPlayer.setOnErrorListener { _, what, extra ->
                Log.e(TAG, "onError - what : $what extra : $extra")
                false
            }
        }
    }

    /**
     * Returns true for every key, including ones not handled here, so all key-ups count as
     * consumed.
     */
    fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (event.keyCode) {
            // Channel up steps back through the list and channel down steps forward.
            KeyEvent.KEYCODE_CHANNEL_UP -> {
                playVod(viewModel.prevIndex())
            }
            KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                playVod(viewModel.nextIndex())
            }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                viewModel.upVodPlaySpeed()
            }
            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                viewModel.downVodPlaySpeed()
            }
        }
        return true
    }

    override fun onPause() {
        Log.e(TAG, "onPause")

        // The pending hide is dropped so it does not run while paused.
        mHandler.removeCallbacks(hideInfoPanelRunnable)
        mainVodPlayer.release()
        mainVodPlayerReleased = true
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // A released player plays no more: the surface the host creates again plays the list on a
        // new one.
        if (mainVodPlayerReleased) {
            mainVodPlayerReleased = false
            mainVodPlayer = VodPlayer(requireContext().applicationContext)
            initPlayer(mainVodPlayer)
        }
    }

    /** The play thread started last; the next one waits for it. */
    private var lastVodPlayThread: Thread? = null

    fun playVod(index: Int) {
        val vodUri = viewModel.getVodUri(index)
        var previous = lastVodPlayThread
        // The URI is looked up on the calling thread; the player is driven from the new thread once
        // the one started before it has finished (then dropped, so no chain of them is kept), so
        // the player takes one source at a time in the order asked, and only the view updates are
        // posted to the UI thread.
        object : VodPlayThread(vodUri) {
            override fun run() {
                super.run()
                // Blocks this background thread, not the UI thread, until the earlier thread's
                // playFileVod has returned.
                previous?.join()
                previous = null
                requireActivity().runOnUiThread {
                    showInfoPanel()
                    requireView().findViewById<TextView>(R.id.top_channel_name_textView)?.text = url
                }
                // url is the VodPlayThread field set from the constructor.
                playFileVod(url)
            }
        }.also { lastVodPlayThread = it }.start()
    }

    fun playFileVod(filePath: String) {
        mainVodPlayer.setKeepLastFrame(false)
        // reset brings the player back to idle so a new data source can be set, and prepareAsync
        // hands control to the prepared listener.
        mainVodPlayer.reset()
        mainVodPlayer.setDataSource(filePath)
        mainVodPlayer.prepareAsync()
    }

    /**
     * Open so that playVod can subclass it and override run while keeping the URL as a field.
     */
    open class VodPlayThread(val url: String) : Thread()

    override fun onDestroy() {
        super.onDestroy()
    }

    private val hideInfoPanelRunnable = Runnable {
        // The nullable lookup skips the change when the panel is not in the layout.
        requireView().findViewById<LinearLayout?>(R.id.top_vod_info_panel)?.visibility =
            View.INVISIBLE
    }

    fun showInfoPanel() {
        mHandler.removeCallbacks(hideInfoPanelRunnable)
        // Each call restarts the 3-second countdown, so the panel stays up 3 s after the last
        // call.
        mHandler.postDelayed(hideInfoPanelRunnable, 3 * 1000)
        requireView().findViewById<LinearLayout?>(R.id.top_vod_info_panel)?.visibility =
            View.VISIBLE
    }

    private fun vodSpeed(speed: MediaPlayer.TRICK_SPEED) {
        showInfoPanel()
        requireView().findViewById<TextView>(R.id.vod_play_speed_textView).text =
            String.format(Locale.KOREA, requireContext().getString(R.string.message_vod_speed), speed.speedRatio)

        // Changes the speed of the current player, which after onResume is the new instance.
        mainVodPlayer.trick(speed)
    }

    private val testRunnable = Runnable {
        requireActivity().runOnUiThread {
            mainVodPlayer.seekTo(10 * 1000)
            Thread.sleep(10000)

            mainVodPlayer.reset()

            mainVodPlayer.setDisplay(null)
            mainVodPlayer.setDisplay(requireView().findViewById<SurfaceView>(R.id.vod_main_video_view).holder, true)
            viewModel.nextIndex().let {
                playVod(it)
            }
        }
    }
}
