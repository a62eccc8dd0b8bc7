package com.fenbevio.quickvideocallrec.interfaces;

/**
 * Signals that the video is ready to play.
 */
public interface OnK4LVideoListener {

    void onVideoPrepared();
}
