/*
 * A plain stand-in for the set-top box's live-channel player, a device that is not rebuilt here:
 * it keeps and logs what it is told and opens no connection (see core.MediaPlayer).
 */
package com.skb.btv.framework.media;

import android.content.Context;
import android.view.TextureView;
import com.skb.btv.framework.media.core.MediaPlayer;

public class DvbServicePlayer extends MediaPlayer {

    public DvbServicePlayer(Context context) {
        this(context, 0);
    }

    public DvbServicePlayer(Context context, int playerMode) {
        told("DvbServicePlayer", playerMode);
    }

    public void tune(String uri) {
        told("tune", uri);
        source = uri;
        state = "tuned";
    }

    public void setCCDisplay(TextureView view) {
        told("setCCDisplay", view);
    }

    public String getIptvStatsReport(boolean detail) {
        return "uri=" + source + ", state=" + state;
    }
}
