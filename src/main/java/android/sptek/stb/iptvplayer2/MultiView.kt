/*
 * A ConstraintLayout that inflates multiview_view into itself; its init casts the Context to
 * IMainControl, so any other Context throws ClassCastException.
 */
package android.sptek.stb.iptvplayer2

import android.content.Context
import androidx.constraintlayout.widget.ConstraintLayout

class MultiView @JvmOverloads constructor(
    context: Context, private val viewModel: MultiViewModel) : ConstraintLayout(context) {
    var mainControl: IMainControl

    init {
        inflate(context, R.layout.multiview_view, this)
        mainControl = context as IMainControl
        initView()
    }

    fun initView() {

    }
}
