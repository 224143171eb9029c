/*
 * Plays live channels through a DvbServicePlayer drawn on a SurfaceView, with closed captions on a
 * TextureView, and lets a channel Spinner and remote keys pick the channel. Subclasses supply a
 * mode, and zero versus nonzero chooses both the channel list the view model loads and the
 * player's constructor argument. Picking a spinner item stores the position in PlayerViewModel,
 * shows the channel label for three seconds, tunes the channel and posts prepareAsync, and the
 * prepared listener then starts playback. Digit keys build a search whose matches the view model
 * publishes into a panel. Pausing releases the player and resuming builds a new one, while hiding
 * resets the player and showing the fragment retunes it.
 */
package android.sptek.stb.iptvplayer2

import android.content.Context
import android.graphics.PixelFormat
import android.os.Bundle
import android.sptek.stb.iptvplayer2.model.ChannelAdapter
import android.sptek.stb.iptvplayer2.model.ChannelInfo
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.skb.btv.framework.media.DvbServicePlayer
import com.skb.btv.framework.media.core.MediaPlayer
import com.sptek.stb.iptvplayer2.R

abstract class BasePlayerFragment: Fragment() {

    companion object {
        @JvmField
        val TAG = BasePlayerFragment::class.java.simpleName
    }

    /**
     * Holds the channel list, the current position and channel, and the search state; it is
     * assigned in onActivityCreated, and the spinner listener, key handler and setTV all read it.
     */
    private lateinit var viewModel: PlayerViewModel

    private lateinit var channelAdapter: ChannelAdapter
    /**
     * Reassigned in onResume after a release; the listeners from initPlayer are bound to the
     * instance that was passed in, so each new player must go through initPlayer again.
     */
    private lateinit var mediaPlayer: DvbServicePlayer
    /** Set when onPause releases the player, so that onResume builds a new one. */
    private var mediaPlayerReleased = false

    /**
     * Zero selects one mode and any other value the other, for both loadChannels and the
     * DvbServicePlayer constructor.
     */
    abstract fun getPlayerMode(): Int

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.base_player_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(PlayerViewModel::class.java)
        // The channels are loaded before the adapter is given viewModel.channelList.
        viewModel.loadChannels(getPlayerMode() != 0)

        channelAdapter = ChannelAdapter(IptvPlayer2Application.getContext())
        channelAdapter.list = viewModel.channelList
        requireView().findViewById<Spinner>(R.id.channel_list_spinner).adapter = channelAdapter
        requireView().findViewById<Spinner>(R.id.channel_list_spinner).onItemSelectedListener = onChannelItemSelectedListener

        // Joins the matches one per line as "number name", so two matches 7 and 70 give "7 name"
        // and "70 name" on separate lines; a null or empty list gives empty text and the panel
        // becomes INVISIBLE, which keeps its layout space.
        viewModel.searchChannelLiveData.observe(viewLifecycleOwner, Observer<java.util.ArrayList<ChannelInfo>?> {
            var strText: String = ""

            it?.forEach {
                if(strText.isNotEmpty()) {
                    strText += "\n"
                }
                strText += "${it.channelNum} ${it.channelName}"
            }

            requireView().findViewById<TextView>(R.id.top_search_lchannel_list_panel).text = strText

            if (strText.isNotEmpty()) {
                if(requireView().findViewById<TextView>(R.id.top_search_lchannel_list_panel).visibility != View.VISIBLE) {
                    requireView().findViewById<TextView>(R.id.top_search_lchannel_list_panel).visibility =
                        View.VISIBLE
                }
            } else {
                requireView().findViewById<TextView>(R.id.top_search_lchannel_list_panel).visibility = View.INVISIBLE
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mediaPlayer = DvbServicePlayer(requireContext().applicationContext, if (getPlayerMode() == 0) 0 else 1).apply {
            initPlayer(this)
        }

        requireView().findViewById<SurfaceView>(R.id.main_video_view).keepScreenOn = true
        // The player gets the display only when the surface is created; size changes and surface
        // destruction are ignored here.
        requireView().findViewById<SurfaceView>(R.id.main_video_view).holder.addCallback(object: SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                mediaPlayer.setDisplay(holder)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
            }

        })
        requireView().findViewById<SurfaceView>(R.id.main_video_view).holder.setFormat(PixelFormat.TRANSPARENT)

        // The caption view is made visible before it is handed to the player.
        requireView().findViewById<TextureView>(R.id.cc_view).visibility = View.VISIBLE
        mediaPlayer.setCCDisplay(requireView().findViewById<TextureView>(R.id.cc_view))
    }

    /**
     * The parameter is nullable, so every setter uses a safe call. onPrepared starts playback only
     * when the view model has a current channel. The info and error listeners only log and return
     * false, which reports the event as not handled.
     */
    private fun initPlayer(initMediaPlayer: DvbServicePlayer?) {
        // prepare
        initMediaPlayer?.setOnPreparedListener(MediaPlayer.OnPreparedListener {
            viewModel.currentChannelInfo?.apply {
                val strMsg = "CH No. ${channelNum} - ${channelName}"
                Log.i(TAG, "onPrepared : CH No. ${strMsg}")

                initMediaPlayer.start()
            }
        })

        // info
        initMediaPlayer?.setOnInfoListener(MediaPlayer.OnInfoListener { mp, what, extra ->
            Log.e("IPTV_CALLBACK", "onInfo - what : $what extra : $extra")
            false
        })

        // completion
        initMediaPlayer?.setOnCompletionListener(MediaPlayer.OnCompletionListener {
            Log.e("IPTV_CALLBACK", "onCompletion")
        })

        // error
        initMediaPlayer?.setOnErrorListener(MediaPlayer.OnErrorListener { _, what, extra ->
            Log.e("IPTV_CALLBACK", "onError - what : $what extra : $extra")
            false
        })
    }

    /**
     * Does nothing when there are no channels; otherwise it tunes the current channel's URI with
     * "&lf=1" appended.
     */
    private fun setTV() {
        if (viewModel.channelList.size == 0) {
            return
        }

        val uri = viewModel.currentChannelInfo?.channelUri
        Log.i(TAG, "setTV , index : ${viewModel.currentPosition}, ${uri}")
        mediaPlayer.tune("${uri}&lf=1")

        // prepareAsync runs from the handler after the current message instead of inside this
        // call; onPause removes it so it cannot run on a released player.
        mHandler.post(mediaPrepareRunnable)
    }

    override fun onAttach(context: Context) {
        Log.i("player", "onAttach")
        super.onAttach(context)
    }

    /**
     * The no-argument Handler uses the looper of the thread that builds the fragment.
     */
    private val mHandler = android.os.Handler()

    private val mediaPrepareRunnable = object: Runnable {
        override fun run() {
            mediaPlayer.prepareAsync()
        }
    }

    /**
     * Hides the channel label; showInfoPanel posts it and onPause cancels it, so it never runs
     * after a pause.
     */
    private val hideInfoPanelRunnable = object: Runnable {
        override fun run() {
            requireView().findViewById<LinearLayout>(R.id.top_channel_label_panel).visibility = View.INVISIBLE
        }
    }

    /**
     * Reacts only to the channel spinner. The number and name texts change only when a current
     * channel exists, but the label panel is shown and setTV is called in every case.
     */
    private var onChannelItemSelectedListener = object: AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View?, index: Int, id: Long) {
            if (parent.id == R.id.channel_list_spinner) {
                Log.i(TAG, "main channel onItemSelected, i : ${index}")
                viewModel.currentPosition = index
                viewModel.currentChannelInfo?.let {
                    requireView().findViewById<TextView>(R.id.top_channel_number_textView).text =
                        "${it.channelNum}"
                    requireView().findViewById<TextView>(R.id.top_channel_name_textView).text =
                        it.channelName
                }

                showInfoPanel()
                setTV()
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>) {
        }
    }

    /**
     * Digits are added one character at a time, so KEYCODE_5 adds "5". Every key returns true, so
     * the key is always reported as consumed.
     */
    open fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (KeyEvent.KEYCODE_0 <= keyCode && KeyEvent.KEYCODE_9 >= keyCode) {
            viewModel.addSearchChannelString((keyCode - KeyEvent.KEYCODE_0).toString())
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // While search results are shown, centre moves the spinner to the matched channel, and
            // the spinner listener then tunes it; otherwise centre only logs the player's stats
            // report.
            if (requireView().findViewById<TextView>(R.id.top_search_lchannel_list_panel).visibility == View.VISIBLE) {
                // 검색중인 채널 변경
                viewModel.getSearchChannelInfo()?.let {
                    val index = viewModel.channelList.indexOf(it)
                    if (index >= 0) {
                        requireView().findViewById<Spinner>(R.id.channel_list_spinner).setSelection(index)
                    }
                }
            } else {
                Log.i("player", "kgs : ${mediaPlayer.getIptvStatsReport(true)}")
            }

            // Runs after both centre branches.
            viewModel.addSearchChannelString("000")
        } else if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
            // Channel up and down wrap around: with 10 channels, up from position 9 goes to 0 and
            // down from 0 goes to 9.
            requireView().findViewById<Spinner>(R.id.channel_list_spinner).setSelection(
                if (viewModel.channelList.size > viewModel.currentPosition + 1) viewModel.currentPosition + 1 else 0
            )
        } else if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            requireView().findViewById<Spinner>(R.id.channel_list_spinner).setSelection(
                if (viewModel.currentPosition - 1 >= 0) viewModel.currentPosition - 1 else viewModel.channelList.size - 1
            )
        }
        return true
    }

    override fun onDetach() {
        Log.i("player", "onDetach")
        super.onDetach()
    }

    override fun onPause() {
        // The pending posts are removed before the release, so neither the prepare nor the label
        // hide runs after the player or the view is gone.
        mHandler.removeCallbacks(mediaPrepareRunnable)
        mHandler.removeCallbacks(hideInfoPanelRunnable)
        mediaPlayer.release()
        mediaPlayerReleased = true
        Log.i("player", "pause")
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // A released player plays no more: a new one takes the CC view and the current channel,
        // as showing the fragment again retunes it, and the surface the host creates again.
        if (mediaPlayerReleased) {
            mediaPlayerReleased = false
            mediaPlayer = DvbServicePlayer(requireContext().applicationContext, if (getPlayerMode() == 0) 0 else 1).apply {
                initPlayer(this)
            }
            mediaPlayer.setCCDisplay(requireView().findViewById<TextureView>(R.id.cc_view))
            setTV()
        }
    }

    override fun onDestroyView() {
        Log.i("player", "onDestroyView")
        super.onDestroyView()
    }

    override fun onDestroy() {
        Log.i("player", "onDestroy")
        super.onDestroy()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        Log.i("player", "onHiddenChanged")
        when(hidden) {
            // reset keeps this player object for reuse, unlike release in onPause; showing the
            // fragment again goes through setTV to tune and prepare.
            true -> mediaPlayer.reset()
            false -> setTV()
        }
        super.onHiddenChanged(hidden)
    }

    fun showInfoPanel() {
        // Removing the pending hide first restarts the three-second timer, so quick repeated
        // selections keep the label visible.
        mHandler.removeCallbacks(hideInfoPanelRunnable)
        mHandler.postDelayed(hideInfoPanelRunnable, 3000)
        requireView().findViewById<LinearLayout>(R.id.top_channel_label_panel).visibility = View.VISIBLE
    }
}
