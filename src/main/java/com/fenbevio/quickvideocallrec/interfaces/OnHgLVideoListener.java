package com.fenbevio.quickvideocallrec.interfaces;

/**
 * Signals that the video is ready to play.
 */
public interface OnHgLVideoListener {

    void onVideoPrepared();
}
