/*
 * Holds a channel list loaded once from a raw resource, plus a number search built digit by digit.
 * Each call to addSearchChannelString publishes, through searchChannelLiveData, the channels whose
 * number starts with the search string. A 3-second handler timeout clears the string and publishes
 * an empty list. currentPosition selects the channel that currentChannelInfo returns.
 */
package android.sptek.stb.iptvplayer2

import android.os.Handler
import android.sptek.stb.iptvplayer2.model.ChannelInfo
import android.sptek.stb.iptvplayer2.util.Utils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MultiViewModel : ViewModel() {
    private val searchChannelLiveData = MutableLiveData<ArrayList<ChannelInfo>>()
    private val mChannelData: ArrayList<ChannelInfo> = ArrayList()
    private var searchChannelString = ""
    private val mHandler = Handler()
    var currentPosition: Int = 0

    init {
        loadChannels()
    }

    val channelList: ArrayList<ChannelInfo>
        get() = mChannelData

    /**
     * The list is kept in ChannelInfo's natural order, and clearing it first means a repeated call
     * cannot duplicate entries.
     */
    private fun loadChannels() {
        mChannelData.clear()
        mChannelData.addAll(
            Utils.channelParser(
                IptvPlayer2Application.getContext(),
                R.raw.multiviewchannels
            ).sorted()
        )
    }

    /**
     * Null when currentPosition is negative or not below the size, for example position 5 with 5
     * channels.
     */
    val currentChannelInfo: ChannelInfo?
        get() {
            if (currentPosition in 0 until mChannelData.size) {
                return mChannelData[currentPosition]
            }
            return null
        }

    /**
     * Input must be digits or toInt throws. If the joined string would pass three characters, the
     * input starts over: "12" then "34" gives "34". The toInt round trip drops leading zeros: "0"
     * then "7" gives "7".
     */
    fun addSearchChannelString(channel: String) {
        if (searchChannelString.length + channel.length > 3) {
            searchChannelString = channel
        } else {
            searchChannelString += channel
        }
        searchChannelString = searchChannelString.toInt().toString()
        searchChannel()
    }

    private fun searchChannel() {
        val channels = ArrayList<ChannelInfo>()
        for (ch in mChannelData) {
            // This is a prefix match, so the search "7" lists channels 7, 70 and 712.
            if (ch.channelNum.toString().startsWith(searchChannelString)) {
                channels.add(ch)
            }
        }
        searchChannelLiveData.setValue(channels)
        setSearchChannelTimeOut()
    }

    private val mSearchChannelTimeOutRunnable: Runnable = object : Runnable {
        override fun run() {
            resetSearchChannel()
        }
    }

    private fun resetSearchChannel() {
        searchChannelString = ""
        searchChannelLiveData.setValue(ArrayList())
    }

    /**
     * Returns the exact number match, or null. With an empty string it instead posts the reset at
     * once and cancels any pending one.
     */
    val searchChannelInfo: ChannelInfo?
        get() {
            if (searchChannelString.isNotEmpty()) {
                for (ch in mChannelData) {
                    if (ch.channelNum.toString().equals(searchChannelString)) {
                        return ch
                    }
                }
                return null
            }

            mHandler.removeCallbacks(mSearchChannelTimeOutRunnable)
            mHandler.post(mSearchChannelTimeOutRunnable)
            return null
        }

    fun getUpdateSearchChannelInfoList(): MutableLiveData<ArrayList<ChannelInfo>> {
        return searchChannelLiveData
    }

    /**
     * Every new digit restarts the 3000 ms window.
     */
    private fun setSearchChannelTimeOut() {
        mHandler.removeCallbacks(mSearchChannelTimeOutRunnable)
        mHandler.postDelayed(mSearchChannelTimeOutRunnable, 3000)
    }
}
