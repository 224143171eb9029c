/*
 * Holds stateless helpers for converting dp to pixels, reading the app version name and loading
 * the channel list from a raw XML resource. channelParser streams the XML with a pull parser. It
 * creates a ChannelInfo on each Channel start tag, fills it from that tag's attributes and appends
 * it on the matching end tag. Pull-parser, encoding and IO errors are printed and end parsing
 * early, returning the channels gathered so far. The raw stream is closed on every path out of the
 * parse.
 */
package android.sptek.stb.iptvplayer2.util

import android.content.Context
import android.content.pm.PackageManager
import android.sptek.stb.iptvplayer2.R
import android.sptek.stb.iptvplayer2.model.ChannelInfo
import android.util.Log
import android.util.TypedValue
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

object Utils {

    private val TAG = Utils::class.java.simpleName


    /**
     * Scales dp by the display density and truncates toward zero; for example, density 1.5 and dp
     * 10 give 15. Any exception yields 0.
     */
    fun getDpToPixel(context: Context, dp: Int): Int {
        try {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                context.resources.displayMetrics
            ).toInt()
        } catch (e: Exception) {
            return 0
        }
    }


    /**
     * Returns an empty string when the package manager cannot find this app's own package.
     */
    fun getAppVersionName(context: Context): String {

        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }

    }


    /** 채널 파서 */
    fun channelParser( context: Context, resId: Int = R.raw.channels): ArrayList<ChannelInfo> {
        // resId defaults to the bundled channels raw resource, and this list is returned even when
        // parsing stops early.
        val channels = ArrayList<ChannelInfo>()
        val stream: InputStream = context.resources.openRawResource(resId)
        try {
            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            // The stream is wrapped in a UTF-8 reader, so the parser receives characters and does
            // no byte decoding itself.
            parser.setInput(InputStreamReader(stream, "UTF-8"))
            var eventType = parser.eventType
            // curr holds the channel being built between its start tag and end tag, which assumes
            // Channel elements are not nested.
            var curr: ChannelInfo? = null
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        val name = parser.name
                        if (name == "ListVersion") {
                            parser.getAttributeValue(null, "")
                        }
                        if (name == "Channel") {
                            curr = ChannelInfo()
                            // Numeric attributes go through toInt, so a missing or non-numeric
                            // value throws an exception that none of the catch blocks handle; it
                            // leaves channelParser after the finally block closes the stream.
                            curr.ch = parser.getAttributeValue(null, "ch").toInt()
                            curr.sid = parser.getAttributeValue(null, "sid").toInt()
                            curr.cname = parser.getAttributeValue(null, "cname")
                            curr.ip = parser.getAttributeValue(null, "ip")
                            curr.port = parser.getAttributeValue(null, "port").toInt()
                            curr.vpid = parser.getAttributeValue(null, "vpid").toInt()
                            curr.apid = parser.getAttributeValue(null, "apid").toInt()
                            curr.apid2 = parser.getAttributeValue(null, "apid2").toInt()
                            curr.ppid = parser.getAttributeValue(null, "ppid").toInt()
                            curr.vst = parser.getAttributeValue(null, "vst").toInt()
                            curr.ast = parser.getAttributeValue(null, "ast").toInt()
                            curr.ast2 = parser.getAttributeValue(null, "ast2").toInt()
                            curr.res = parser.getAttributeValue(null, "res").toInt()
                            curr.pay = parser.getAttributeValue(null, "pay").toInt()
                            curr.sample = parser.getAttributeValue(null, "sample").toInt()
                            curr.rating = parser.getAttributeValue(null, "rating").toInt()
                            curr.image = parser.getAttributeValue(null, "image")
                            curr.product = parser.getAttributeValue(null, "product")
                            curr.ca_id = parser.getAttributeValue(null, "ca_id").toInt()
                            curr.ca_pid = parser.getAttributeValue(null, "ca_pid").toInt()
                            curr.localAreaCode = parser.getAttributeValue(null, "localAreaCode").toInt()
                        }
                    }
                    // A ChannelInfo is added only when its closing Channel tag is reached, giving
                    // one entry per Channel element.
                    XmlPullParser.END_TAG -> if (parser.name == "Channel") {
                        channels.add(curr!!)
                    }
                }
                // Text and all other event types fall through the when unhandled.
                eventType = parser.next()
            }
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // Runs after success and after any exception, caught or not.
            stream.close()
        }

        Log.i(TAG, "channelParser channels.size() : " + channels.size)
        return channels
    }


}
