/*
 * Runs BasePlayerFragment in mode 1. While the fragment is visible, a left key-up moves and
 * resizes its container. The container is pinned to the top-left of the ConstraintLayout that
 * holds it, and its height cycles from 10 to 50 percent of that layout on each press. Every other
 * key goes to the base class.
 */
package android.sptek.stb.iptvplayer2

import android.view.KeyEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

class PlayerPipFragment : BasePlayerFragment() {

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (isVisible) {
                    var set = ConstraintSet()
                    // The edited view is the fragment view's parent, found by its id, and that
                    // parent's own parent must be a ConstraintLayout, otherwise the cast throws.
                    set.clone(requireView().parent.parent as ConstraintLayout)
                    set.connect(
                        (requireView().parent as View).id, ConstraintSet.LEFT,
                        ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0
                    )

                    set.clear(
                        (requireView().parent as View).id,
                        ConstraintSet.RIGHT
                    )

                    set.connect(
                        (requireView().parent as View).id, ConstraintSet.TOP,
                        ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0
                    )

                    set.clear((requireView().parent as View).id, ConstraintSet.BOTTOM)

                    // Presses 1 to 5 give 0.1 to 0.5, and press 6 wraps back to 0.1.
                    var mode = scaleMode++ % 5
                    var per = when (mode) {
                        0 -> 0.1f
                        1 -> 0.2f
                        2 -> 0.3f
                        3 -> 0.4f
                        else -> 0.5f
                    }

                    set.constrainPercentHeight((requireView().parent as View).id, per)
                    set.applyTo(requireView().parent.parent as ConstraintLayout)
                    // Returns false even after resizing, so the key is reported as not handled.
                    return false
                }
                return super.onKeyUp(keyCode, event)
            }
            else ->
                return super.onKeyUp(keyCode, event)
        }
    }

    override fun getPlayerMode(): Int {
        return 1
    }

    private var scaleMode = 0

    companion object {
        private val TAG = PlayerPipFragment::class.java.simpleName

        fun newInstance(): PlayerPipFragment {
            return PlayerPipFragment()
        }
    }

}
