/*
 * Types channel digits into one PlayerViewModel and checks the matching list and the exact-match
 * lookup after each group of digits.
 */
package android.sptek.stb.iptvplayer2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerViewModelTest {
    private val model = PlayerViewModel()

    /**
     * Each call feeds its digits into the same model, so the search carries over from the previous
     * call.
     */
    private fun type(digits: String): List<Int> {
        digits.forEach { model.addSearchChannelString(it.toString()) }
        return model.searchChannelLiveData.value!!.map { it.channelNum }
    }

    @Test
    fun searchDropsLeadingZerosKeepsThreeDigitsAndTunesOnlyAnExactNumber() {
        // A leading 0 is dropped, so "012" searches "12": 12 and 123 match, and 12 is exact. A "3"
        // makes "123". A fourth digit, "1", starts the search over at "1". Then "0" gives "10",
        // which has a prefix match (105) but no exact match.
        assertEquals(listOf(12, 123), type("012"))
        assertEquals(12, model.getSearchChannelInfo()!!.channelNum)
        assertEquals(listOf(123), type("3"))
        assertEquals(listOf(1, 11, 12, 105, 123), type("1"))
        assertEquals(listOf(105), type("0"))
        assertNull(model.getSearchChannelInfo())
    }
}
