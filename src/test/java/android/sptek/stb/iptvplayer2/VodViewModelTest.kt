/*
 * Steps one VodViewModel's trick speed up and then down, collecting the speed after each step and
 * checking the order of the speeds and the return to normal.
 */
package android.sptek.stb.iptvplayer2

import com.skb.btv.framework.media.core.MediaPlayer.TRICK_SPEED
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VodViewModelTest {
    private val model = VodViewModel()

    /**
     * Runs step count times and records the TRICK_SPEED after each run. For example, steps(2) from
     * normal gives [X008, X012].
     */
    private fun steps(count: Int, step: () -> Unit) =
        (1..count).map { step(); model.getCurrentVodSpeed().value!!.second }

    @Test
    fun speedStepsThroughTheListAndPastEitherEndBackToNormal() {
        // Up from normal starts at X008 and climbs to X160, and one more step returns to X010. The
        // model is left there, so down then runs BX020 to BX160 before returning to X010.
        assertEquals(listOf(TRICK_SPEED.X008, TRICK_SPEED.X012, TRICK_SPEED.X015, TRICK_SPEED.X020, TRICK_SPEED.X040,
            TRICK_SPEED.X080, TRICK_SPEED.X160, TRICK_SPEED.X010), steps(8) { model.upVodPlaySpeed() })
        assertEquals(listOf(TRICK_SPEED.BX020, TRICK_SPEED.BX040, TRICK_SPEED.BX080, TRICK_SPEED.BX160, TRICK_SPEED.X010),
            steps(5) { model.downVodPlaySpeed() })
    }
}
