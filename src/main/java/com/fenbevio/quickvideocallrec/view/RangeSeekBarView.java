/*
 * Draws a bar with two thumbs and turns touches into thumb values from 0 to 100. It tells every
 * registered listener when the bar first gets a width, when a drag starts, on each move and when
 * the drag stops. Both thumb values live in one array that onDraw and onTouchEvent share, and toX
 * and toValue convert between a value and a pixel x. A drag begins when a down event sets the
 * current index and ends when an up or cancel event clears it, so move and stop events only act
 * after a down.
 */
package com.fenbevio.quickvideocallrec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenbevio.quickvideocallrec.interfaces.OnRangeSeekBarListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A bar with two thumbs, index 0 the start and 1 the end, whose values run from 0 to 100.
 */
public class RangeSeekBarView extends View {

    /**
     * Both thumbs start at the ends, so the whole range is selected until a listener or a drag
     * moves them.
     */
    private final float[] values = {0, 100};
    private final List<OnRangeSeekBarListener> listeners = new ArrayList<>();
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint();
    private final Paint shadowPaint = new Paint();
    /**
     * Width of each thumb in pixels: 12 density-independent pixels, so 24 px at density 2.
     */
    private final float thumbWidth;
    // Index of the thumb being dragged, -1 when none is.
    private int current = -1;

    public RangeSeekBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thumbWidth = 12 * getResources().getDisplayMetrics().density;
        thumbPaint.setColor(0xFFFFFFFF);
        rangePaint.setColor(0x66FFFFFF);
        shadowPaint.setColor(0xB3000000);
    }

    public void addOnRangeSeekBarListener(OnRangeSeekBarListener listener) {
        listeners.add(listener);
    }

    /**
     * The index must be 0 or 1. The value is stored as given, without the clamping and ordering
     * that touches get.
     */
    public void setThumbValue(int index, float value) {
        values[index] = value;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The thumbs get their place on the first layout.
        if (oldw == 0) {
            // Each listener gets onCreate once per thumb, start first, with the values held at
            // that moment. A listener added after the first layout never gets these calls.
            for (int i = 0; i < values.length; i++) {
                for (OnRangeSeekBarListener listener : listeners) {
                    listener.onCreate(this, i, values[i]);
                }
            }
        }
    }

    // The thumbs' centres run from thumbWidth / 2 to width - thumbWidth / 2.
    private float toX(float value) {
        // Example: width 1000 px and thumbWidth 24 give 12 + 50 * 976 / 100 = 500 for value 50, so
        // 0 maps to 12 and 100 maps to 988.
        return thumbWidth / 2 + value * (getWidth() - thumbWidth) / 100;
    }

    private float toValue(float x) {
        // This is the inverse of toX, clamped to the range. With the same numbers, x 500 gives 488
        // * 100 / 976 = 50. An x of 0 gives a negative value, which becomes 0.
        float value = (x - thumbWidth / 2) * 100 / (getWidth() - thumbWidth);
        return Math.max(0, Math.min(100, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float start = toX(values[0]);
        float end = toX(values[1]);
        // The shadows outside the range are drawn first, then the translucent range, then the
        // thumbs, so the thumbs lie on top. Every rectangle spans the full height, and each thumb
        // is centred on its x.
        canvas.drawRect(0, 0, start, getHeight(), shadowPaint);
        canvas.drawRect(end, 0, getWidth(), getHeight(), shadowPaint);
        canvas.drawRect(start, 0, end, getHeight(), rangePaint);
        canvas.drawRect(start - thumbWidth / 2, 0, start + thumbWidth / 2, getHeight(), thumbPaint);
        canvas.drawRect(end - thumbWidth / 2, 0, end + thumbWidth / 2, getHeight(), thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The touch is mapped and clamped before the action is checked, so a finger beyond either
        // edge counts as 0 or 100.
        float value = toValue(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearest thumb is taken; when both sit together, the side of the touch decides.
                float toStart = Math.abs(value - values[0]);
                float toEnd = Math.abs(value - values[1]);
                // Example with both thumbs at 30: a touch at 20 is equally far from both and lies
                // below the start, so thumb 0 is taken and can move left. A touch at 40 takes
                // thumb 1.
                current = toStart < toEnd || (toStart == toEnd && value < values[0]) ? 0 : 1;
                for (OnRangeSeekBarListener listener : listeners) {
                    listener.onSeekStart(this, current, values[current]);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (current == -1) {
                    return false;
                }
                // The start never passes the end, nor the end the start.
                values[current] = current == 0 ? Math.min(value, values[1]) : Math.max(value, values[0]);
                invalidate();
                for (OnRangeSeekBarListener listener : listeners) {
                    listener.onSeek(this, current, values[current]);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (current == -1) {
                    return false;
                }
                for (OnRangeSeekBarListener listener : listeners) {
                    listener.onSeekStop(this, current, values[current]);
                }
                current = -1;
                return true;
        }
        // Any other action, such as an extra pointer, gets View's default handling.
        return super.onTouchEvent(event);
    }
}
