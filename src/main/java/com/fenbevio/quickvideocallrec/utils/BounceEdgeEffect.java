package com.fenbevio.quickvideocallrec.utils;

import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.EdgeEffect;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Overscroll that moves the whole list instead of the glow, and springs it back on release. The
 * list moves along x when horizontal, else along y.
 */
public class BounceEdgeEffect extends RecyclerView.EdgeEffectFactory {
    // Share of the pull that moves the list.
    private static final float PULL_FRACTION = 0.2f;
    // Pixels moved per pixel/second of a fling that hits the edge.
    private static final float FLING_FRACTION = 0.01f;
    private static final long SPRING_BACK_MS = 300;

    private final boolean horizontal;

    public BounceEdgeEffect(boolean horizontal) {
        this.horizontal = horizontal;
    }

    @NonNull
    @Override
    protected EdgeEffect createEdgeEffect(@NonNull RecyclerView view, int direction) {
        return new EdgeEffect(view.getContext()) {
            private ObjectAnimator animator;

            // The start edges (top, left) push the list forward, the end edges push it back.
            private float sign() {
                return (direction == DIRECTION_BOTTOM || direction == DIRECTION_RIGHT) ? -1f : 1f;
            }

            private float translation() {
                return horizontal ? view.getTranslationX() : view.getTranslationY();
            }

            private void animateTo(float... values) {
                if (animator != null) {
                    animator.cancel();
                }
                animator = ObjectAnimator.ofFloat(view, horizontal ? View.TRANSLATION_X : View.TRANSLATION_Y, values);
                animator.setDuration(SPRING_BACK_MS);
                animator.start();
            }

            // The super calls are left out on purpose, so no glow is drawn. onPull(float) of
            // EdgeEffect comes here as well.
            @Override
            public void onPull(float deltaDistance, float displacement) {
                if (animator != null) {
                    animator.cancel();
                }
                float size = horizontal ? view.getWidth() : view.getHeight();
                float delta = sign() * size * deltaDistance * PULL_FRACTION;
                if (horizontal) {
                    view.setTranslationX(view.getTranslationX() + delta);
                } else {
                    view.setTranslationY(view.getTranslationY() + delta);
                }
            }

            @Override
            public void onRelease() {
                if (translation() != 0f) {
                    animateTo(0f);
                }
            }

            @Override
            public void onAbsorb(int velocity) {
                animateTo(translation(), sign() * velocity * FLING_FRACTION, 0f);
            }
        };
    }
}
