/*
 * A plain stand-in for the set-top box's media framework, a device that is not rebuilt here.
 * It keeps and logs what it is told (android.util.Log, tagged with the player's class name),
 * reports prepared on the main looper when asked to prepare a source it was given, and opens no
 * connection.
 */
package com.skb.btv.framework.media.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

public class MediaPlayer {

    public enum TRICK_SPEED {
        BX160(-16f), BX080(-8f), BX040(-4f), BX020(-2f), X008(0.8f), X010(1f),
        X012(1.2f), X015(1.5f), X020(2f), X040(4f), X080(8f), X160(16f);

        public final float speedRatio;

        TRICK_SPEED(float speedRatio) {
            this.speedRatio = speedRatio;
        }
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected volatile String source;
    protected volatile String state = "idle";
    private SurfaceHolder display;
    private OnPreparedListener onPreparedListener;
    private OnInfoListener onInfoListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;

    protected void told(String call, Object argument) {
        Log.i(getClass().getSimpleName(), call + "(" + (argument == null ? "" : argument) + ")");
    }

    public void setDisplay(SurfaceHolder holder) {
        told("setDisplay", holder);
        display = holder;
    }

    /** Reports prepared later on the main looper, unless the source was dropped meanwhile. */
    public void prepareAsync() {
        told("prepareAsync", null);
        final String preparing = source;
        if (preparing == null) {
            return;
        }
        state = "preparing";
        mainHandler.post(() -> {
            if (preparing.equals(source) && "preparing".equals(state)) {
                state = "prepared";
                told("onPrepared", preparing);
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(this);
                }
            }
        });
    }

    public void start() {
        told("start", null);
        state = "started";
    }

    public void reset() {
        told("reset", null);
        source = null;
        state = "idle";
    }

    public void release() {
        told("release", null);
        source = null;
        display = null;
        state = "released";
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }
}
