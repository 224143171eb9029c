/*
 * Backs a list widget with a nullable list of ChannelInfo. It reports zero rows while the list is
 * unset and shows each row as one text line built from the channel number and name. Rows are
 * inflated once and then recycled through a SubViewHolder kept in the view's tag, so getView only
 * changes the text. The list is assigned from outside, and getItem and getView assume it is
 * non-null whenever the count is positive.
 */
package android.sptek.stb.iptvplayer2.model

import android.content.Context
import android.sptek.stb.iptvplayer2.R
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class ChannelAdapter(mContext: Context) : BaseAdapter() {

    private val TAG = ChannelAdapter::class.java.simpleName

    var list: List<ChannelInfo>? = null


    /**
     * A null list counts as empty, so the widget asks for no rows until the list is assigned.
     */
    override fun getCount(): Int = if (list == null) 0 else list!!.size


    /**
     * Throws if list is null or position is out of range; the widget only calls this for positions
     * below getCount.
     */
    override fun getItem(position: Int): Any = list!![position]


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val holder: SubViewHolder

        val listItemView: View
        // convertView is null only when no recycled row is available; a recycled row already
        // carries its holder in the tag.
        if (convertView == null) {
            listItemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.listitem_channel, parent, false)
            val tv = listItemView.findViewById<TextView>(R.id.tv_title)
            val iv = listItemView.findViewById<ImageView>(R.id.iv_folder)
            holder = SubViewHolder(tv, iv)
            // 75 is a raw pixel height, set only on newly inflated rows.
            listItemView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 75)
            // Keeping the holder in the tag lets the else branch skip the findViewById lookups
            // when a row is reused.
            listItemView.tag = holder
        } else {
            listItemView = convertView
            holder = convertView.tag as SubViewHolder
        }


        // For example, channelNum 7 and channelName "News" give "ch : 7   , News".
        val str = "ch : ${list!![position].channelNum}" + "   , ${list!![position].channelName}"


        holder.mText.text = str


        return listItemView
    }


    /**
     * The row position is used as the id, so ids shift when the list changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    fun remove(position: Int) {
    }


    data class SubViewHolder(
        val mText: TextView,
        val mImage: ImageView
    )

}
