/*
 * Holds the sorted channel list and turns typed digits into a channel search. Each digit narrows
 * the channels whose number starts with the typed string, publishes the matches on
 * searchChannelLiveData, and restarts a 3-second timer that clears the search.
 * getSearchChannelInfo returns the exact match, or clears the search at once when nothing is
 * typed.
 */
package android.sptek.stb.iptvplayer2

import android.os.Handler
import android.sptek.stb.iptvplayer2.model.ChannelInfo
import android.sptek.stb.iptvplayer2.util.Utils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class PlayerViewModel : ViewModel() {

    private val mChannelData by lazy { ArrayList<ChannelInfo>() }

    val channelList get() = mChannelData

    val searchChannelLiveData = MutableLiveData<ArrayList<ChannelInfo>?>()

    var currentPosition = 0

    val currentChannelInfo
        get() =
            channelList.size.let {
                // Null when currentPosition is outside 0 until size, e.g. position 5 with 5
                // channels.
                if (currentPosition < 0 || it <= currentPosition) null
                else channelList[currentPosition]
            }

    private var searchChannelString = ""

    private val mHandler = Handler()

    private val mSearchChannelTimeOutRunnable = Runnable {
        resetSearchChannel()
    }

    init {
        loadChannels()
    }

    fun loadChannels(isPip: Boolean = true) {
        val channelInfos =
            Utils.channelParser(IptvPlayer2Application.getContext()).sorted()
        mChannelData.run {
            clear()
            if (isPip) {
                // With isPip left at its default of true, channels whose vst is 36 are left out.
                addAll(channelInfos.filter { it.vst != 36 })
            } else {
                addAll(channelInfos)
            }
        }
    }

    fun addSearchChannelString(channel: String) {
        // The string grows to at most three characters, and a digit that would make four starts it
        // over, so "1","2","3","4" give "1","12","123","4".
        searchChannelString =
            if (searchChannelString.length + channel.length > 3)
                channel
            else
                searchChannelString + channel

        // Round-tripping through Int drops leading zeros ("0" then "07" become "0" and "7"), so
        // input must be digits.
        searchChannelString = searchChannelString.toInt().toString()

        searchChannel()
    }

    private fun searchChannel() {
        val foundChannels = channelList.filter {
            it.channelNum.toString().startsWith(searchChannelString)
        }
        searchChannelLiveData.value = ArrayList(foundChannels)
        setSearchChannelTimeOut()
    }

    private fun resetSearchChannel() {
        searchChannelString = ""
        searchChannelLiveData.value = ArrayList()
    }

    fun getSearchChannelInfo(): ChannelInfo? =
        if (searchChannelString.isNotEmpty()) {
            channelList.find {
                it.channelNum.toString() == searchChannelString
            }
        } else {
            mHandler.removeCallbacks(mSearchChannelTimeOutRunnable)
            // Posted rather than called, so the reset runs on the handler's thread after this call
            // returns.
            mHandler.post(mSearchChannelTimeOutRunnable)
            null
        }

    private fun setSearchChannelTimeOut() {
        mHandler.removeCallbacks(mSearchChannelTimeOutRunnable)
        mHandler.postDelayed(mSearchChannelTimeOutRunnable, 3000)
    }
}
