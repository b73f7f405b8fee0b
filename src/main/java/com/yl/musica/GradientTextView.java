/*
 * A TextView whose text can shimmer: startGradientAnimation sweeps a dimmed band of the text
 * colour across the text, over and over, until the view leaves the window.
 */
package com.yl.musica;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The shimmer is drawn only while animator is non-null. The shader is rebuilt on each draw from
 * the current text colour and width, so a colour change shows in the next frame.
 */
public class GradientTextView extends AppCompatTextView {

    /**
     * One matrix is reused across frames, and only its translation changes.
     */
    private final Matrix matrix = new Matrix();
    private ValueAnimator animator;
    /**
     * Holds the last animated value, from -1 to 1, as a fraction of the view width.
     */
    private float offset;

    public GradientTextView(Context context) {
        super(context);
    }

    public GradientTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startGradientAnimation() {
        // A second call does nothing while an animator exists, so only one animator drives the
        // view.
        if (animator != null) {
            return;
        }
        // Going from -1 to 1 moves the band from a full width left of the text to a full width
        // right of it. With width 200 and offset -0.5, the band's middle lands at x = 100 - 100 =
        // 0.
        animator = ValueAnimator.ofFloat(-1f, 1f);
        animator.setDuration(2000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(animation -> {
            offset = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn specially before layout gives the view a width.
        if (animator != null && getWidth() > 0) {
            int color = getCurrentTextColor();
            // The middle of the band keeps 40% of the colour's alpha.
            int dim = (color & 0x00FFFFFF) | ((int) ((color >>> 24) * 0.4f) << 24);
            // With opaque black, dim is 0x66000000, since 255 × 0.4 = 102 = 0x66. With null
            // positions the three colours are spread evenly, so the dim middle sits at half the
            // width before the shift. CLAMP repeats the plain edge colour outside the band.
            LinearGradient shader = new LinearGradient(0, 0, getWidth(), 0,
                    new int[]{color, dim, color}, null, Shader.TileMode.CLAMP);
            matrix.setTranslate(offset * getWidth(), 0);
            shader.setLocalMatrix(matrix);
            // The shader stays on the view's own paint until onDetachedFromWindow clears it.
            getPaint().setShader(shader);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Nulling the animator lets a later startGradientAnimation start afresh. Clearing the
        // shader returns the text to its normal drawing.
        if (animator != null) {
            animator.cancel();
            animator = null;
            getPaint().setShader(null);
        }
    }
}
