package com.fenbevio.quickvideocallrec.interfaces;

/**
 * Reports the playback time against max, together with a scale factor.
 */
public interface OnProgressVideoListener {
    void updateProgress(int time, int max, float scale);
}
