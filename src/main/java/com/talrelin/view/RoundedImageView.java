package com.talrelin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose picture is drawn clipped to the largest circle that fits its content area
 * (avatars, domain images). The background, if any, is not clipped.
 */
public class RoundedImageView extends ImageView {
    /**
     * One Path is reused on every draw rather than allocating a new one per frame.
     */
    private final Path clip = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This measures the content box without padding. A 100x80 view with 10px padding gives
        // w=80 and h=60, so the circle is centred at (50,40) with radius 30.
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        clip.reset();
        clip.addCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        // Restoring to the saved count keeps the clip from affecting anything drawn after onDraw.
        int saved = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
