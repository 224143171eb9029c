/*
 * Runs BasePlayerFragment in player mode 0 and adds only a factory method.
 */
package android.sptek.stb.iptvplayer2

class PlayerMainFragment : BasePlayerFragment() {

    companion object {
        private val TAG = PlayerMainFragment::class.java.simpleName

        fun newInstance(): PlayerMainFragment {
            return PlayerMainFragment()
        }
    }

    override fun getPlayerMode(): Int {
        return 0
    }
}
