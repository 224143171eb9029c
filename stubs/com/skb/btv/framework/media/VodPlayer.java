/*
 * A plain stand-in for the set-top box's VOD player, a device that is not rebuilt here: it keeps
 * and logs what it is told and opens no connection (see core.MediaPlayer).
 */
package com.skb.btv.framework.media;

import android.content.Context;
import android.view.SurfaceHolder;
import com.skb.btv.framework.media.core.MediaPlayer;

public class VodPlayer extends MediaPlayer {

    public VodPlayer(Context context) {
    }

    public void setDataSource(String path) {
        told("setDataSource", path);
        source = path;
        state = "initialized";
    }

    public void setDisplay(SurfaceHolder holder, boolean keep) {
        told("setDisplay", keep);
        setDisplay(holder);
    }

    public void setKeepLastFrame(boolean keep) {
        told("setKeepLastFrame", keep);
    }

    public void trick(TRICK_SPEED speed) {
        told("trick", speed);
    }

    public void seekTo(int msec) {
        told("seekTo", msec);
    }
}
