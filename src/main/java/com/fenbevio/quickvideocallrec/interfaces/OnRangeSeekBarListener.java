package com.fenbevio.quickvideocallrec.interfaces;

import com.fenbevio.quickvideocallrec.view.RangeSeekBarView;

/**
 * Thumb events from RangeSeekBarView. index identifies which thumb moved and value is its
 * position.
 */
public interface OnRangeSeekBarListener {
    void onCreate(RangeSeekBarView rangeSeekBarView, int index, float value);

    void onSeek(RangeSeekBarView rangeSeekBarView, int index, float value);

    void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value);

    void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value);
}
