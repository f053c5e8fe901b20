/*
 * Draws a ring-shaped progress indicator with text inside the ring and a label on each side of it.
 * The constructor reads the layout attributes into fields and builds the paints, and invalidate
 * rebuilds the paints from those fields. onDraw draws a finished arc covering progress percent of
 * the ring and an unfinished arc for the rest. It then puts the right label beside the middle of
 * the finished arc and the left label beside the middle of the unfinished arc, and centres the
 * inner text lines in the ring. onMeasure sizes the view from the ring, its stroke and the outer
 * text.
 */
package com.talrelin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.talrelin.classes.ScreenUtils;
import com.talrelin.intrebari.cultura.generala.AttrResources;

public class CircleProgress extends View {

    // default attributes for the circles
    private final float defaultCircleWidth = 1.0F;
    private final int defaultStartAngle = -90;

    private final float defaultRadius = 20.0F;
    private float circleFinishedWidth = defaultCircleWidth;
    private float circleUnfinishedWidth = defaultCircleWidth;

    private float circleRadius = defaultRadius;
    private float progress = 0;
    private int startAngle = defaultStartAngle;

    private Paint circleFinishedPaint;
    private Paint circleUnfinishedPaint;

    /**
     * Field initializers run after the View constructor returns, so the context is available here
     * for the scaled-pixel conversion.
     */
    private final float defaultOuterTextSize = ScreenUtils.toScaledPx(9.0F, super.getContext());
    private final float defaultInnerTextSize = ScreenUtils.toScaledPx(12F, super.getContext());

    private final int defaultTextColor = Color.rgb(66, 145, 241);
    private final int defaultFinishedColor = Color.rgb(66, 145, 241);
    private final int defaultUnfinishedColor = Color.rgb(204, 204, 204);
    private String leftText = "";
    private String rightText = "";
    private String innerText = "";
    private float innerTextSize;
    private float outerTextSize;
    private Paint innerTextPaint;
    private Paint outerTextPaint;
    private int circleFinishedColor;
    private int circleUnfinishedColor;
    private int innerTextColor;
    private int outerTextColor;

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The numbers below are positions in this styleable array. An attribute the layout leaves
        // out gives the stated default, or null for strings.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, AttrResources.AnswerButtonStyle.CircleProgress, 0, 0);

        try {
            this.leftText = attributes.getString(4);
            // Left text gets a trailing space and right text a leading one, which keeps each away
            // from the ring. A label the layout leaves out counts as empty.
            if (this.leftText == null) this.leftText = "";
            this.leftText = this.leftText.trim().concat(" ");
            this.rightText = attributes.getString(7);
            if (this.rightText == null) this.rightText = "";
            this.rightText = " ".concat(this.rightText.trim());
            this.innerText = attributes.getString(1);
            // Progress is a percentage: 25 becomes a 90 degree finished arc in onDraw.
            this.progress = attributes.getFloat(5, 0);
            this.outerTextColor = attributes.getColor(10, defaultTextColor);
            this.outerTextSize = attributes.getDimension(11, defaultOuterTextSize);
            this.innerTextColor = attributes.getColor(2, defaultTextColor);
            this.innerTextSize = attributes.getDimension(3, defaultInnerTextSize);
            this.circleFinishedColor = attributes.getColor(0, defaultFinishedColor);
            this.circleUnfinishedColor = attributes.getColor(8, defaultUnfinishedColor);
            this.circleRadius = attributes.getDimension(6, defaultRadius);
            // Both stroke widths read the same attribute, so the two arcs start out equally thick.
            this.circleFinishedWidth = attributes.getDimension(9, defaultCircleWidth);
            this.circleUnfinishedWidth = attributes.getDimension(9, defaultCircleWidth);

            if (this.innerText == null) {
                this.innerText = "";
            }

            initPaints();
        } finally {
            attributes.recycle();
        }
    }

    /**
     * Builds the four paints from the current colour, size and width fields. Changes to those
     * fields are only drawn after this has run again.
     */
    private void initPaints() {
        this.innerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.innerTextPaint.setColor(innerTextColor);
        this.innerTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        this.innerTextPaint.setTextSize(innerTextSize);

        this.outerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.outerTextPaint.setColor(outerTextColor);
        this.outerTextPaint.setTextSize(outerTextSize);

        this.circleFinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.circleFinishedPaint.setColor(circleFinishedColor);
        this.circleFinishedPaint.setStyle(Style.STROKE);
        this.circleFinishedPaint.setStrokeWidth(circleFinishedWidth);

        this.circleUnfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.circleUnfinishedPaint.setColor(circleUnfinishedColor);
        this.circleUnfinishedPaint.setStyle(Style.STROKE);
        this.circleUnfinishedPaint.setStrokeWidth(circleUnfinishedWidth);
    }


    public int getCircleFinishedColor() {
        return circleFinishedColor;
    }

    public int getCircleUnfinishedColor() {
        return circleUnfinishedColor;
    }

    public String getInnerText() {
        return innerText;
    }

    public int getInnerTextColor() {
        return innerTextColor;
    }


    public float getInnerTextSize() {
        return innerTextSize;
    }

    public String getLeftText() {
        return leftText;
    }

    public int getOuterTextColor() {
        return outerTextColor;
    }


    public float getOuterTextSize() {
        return outerTextSize;
    }

    public float getProgress() {
        return progress;
    }

    public float getRadius() {
        return circleRadius;
    }

    public String getRightText() {
        return rightText;
    }


    /**
     * The setters only store a value and call invalidate, so rebuilding the paints here is what
     * makes a new size appear.
     */
    @Override
    public void invalidate() {
        initPaints();
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF finishedBounds = new RectF();
        RectF unfinishedBounds = new RectF();
        Rect leftTextBounds = new Rect();
        Rect rightTextBounds = new Rect();
        Rect innerTextBounds = new Rect();

        outerTextPaint.getTextBounds(this.leftText, 0, this.leftText.length(), leftTextBounds);
        outerTextPaint.getTextBounds(this.rightText, 0, this.rightText.length(), rightTextBounds);
        innerTextPaint.getTextBounds(this.innerText, 0, this.innerText.length(), innerTextBounds);

        float x = (1f * getPaddingLeft() + (getWidth() - getPaddingRight())) / 2;
        float y = (1f * getPaddingTop()  + (getHeight() - getPaddingBottom())) / 2;

        finishedBounds.set(x - this.circleRadius, y - this.circleRadius, x + this.circleRadius, y + this.circleRadius);
        unfinishedBounds.set(x - this.circleRadius, y - this.circleRadius, x + this.circleRadius, y + this.circleRadius);

        // Canvas angles start at three o'clock and grow clockwise, so the start angle of -90 is
        // the top of the ring. The finished arc runs clockwise from there, and the unfinished arc
        // covers the rest of the circle.
        float finishedSweepAngle = this.progress * 360f / 100;
        canvas.drawArc(finishedBounds, this.startAngle, finishedSweepAngle, false, this.circleFinishedPaint);
        canvas.drawArc(unfinishedBounds, this.startAngle + finishedSweepAngle, 360 - finishedSweepAngle, false, this.circleUnfinishedPaint);

        float progressFraction = finishedSweepAngle / 360;

        // right text sits beside the middle of the finished arc, left text beside the middle of the unfinished one
        float d = this.circleRadius + this.circleFinishedWidth;
        // Middle of the finished arc, in radians. At 50% the sweep is 180 and this angle is 0,
        // which puts the right label d to the right of the centre.
        float radians = (this.startAngle + finishedSweepAngle / 2) * 3.1415927F / 180;

        float newX = finishedBounds.centerX() + d * (float) Math.cos(radians);
        // Keeps the right label at least d / 4 to the right of the centre. At 2% the middle angle
        // is -86.4 degrees, and its offset of about 0.06 d is raised to d / 4.
        newX = newX - finishedBounds.centerX() < d / 4 ? finishedBounds.centerX() + d / 4 : newX;

        // The baseline moves down by progressFraction of half a font spacing: nothing at 0%, half
        // a line at 100%.
        float newY = finishedBounds.centerY() + d * (float) Math.sin(radians) + 
			progressFraction * this.outerTextPaint.getFontSpacing() / 2;

        canvas.drawText(this.rightText, newX, newY, this.outerTextPaint);

        // The minus sign on cos below mirrors this angle of 90 - sweep / 2 onto the middle of the
        // unfinished arc, at 90 + sweep / 2. At 50% that is the left edge of the ring, with the
        // same d / 4 floor on the left.
        radians = (this.startAngle + 180 - finishedSweepAngle / 2) * 3.1415927F / 180;

        newX = finishedBounds.centerX() - d * (float) Math.cos(radians);
        newX = finishedBounds.centerX() - newX < d / 4 ? finishedBounds.centerX() - d / 4 : newX;
        newY = finishedBounds.centerY() + d * (float) Math.sin(radians) + 
			(1 - progressFraction) * this.outerTextPaint.getFontSpacing() / 2;
        // Subtracting the measured width makes the left label end at the computed point, so the
        // text grows away from the ring.
        canvas.drawText(this.leftText, newX - leftTextBounds.width(), newY, this.outerTextPaint);

        float initYPositionCorrection = finishedBounds.centerY() - innerTextBounds.exactCenterY();
        String[] lines = this.innerText.split("\n");
        // The baseline that centres the whole text is raised by half a line height for each extra
        // line, so the block stays centred. For two lines with a 20 px line height, the first
        // baseline sits 10 px above it.
        initYPositionCorrection = initYPositionCorrection - (lines.length - 1) * (this.innerTextPaint.descent()  - this.innerTextPaint.ascent()) / 2;

        for (String line: lines) {
            innerTextPaint.getTextBounds(line, 0, line.length(), innerTextBounds);
            canvas.drawText(line,
                            finishedBounds.centerX() - innerTextBounds.exactCenterX(),
                            initYPositionCorrection,
                            this.innerTextPaint);
            // Each following line sits one full line height lower. Every line is centred
            // horizontally on its own measured width.
            initYPositionCorrection += this.innerTextPaint.descent() - this.innerTextPaint.ascent();
        }
    }


    /**
     * Desired height is the padding, two outer text heights, the diameter and twice the stroke.
     * With no padding, 12 px text, radius 20 and stroke 1, that is 24 + 40 + 2 = 66 px. Desired
     * width adds two widths of a sample label in the same way, leaving room for a label on each
     * side.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minh = getPaddingTop() + getPaddingBottom();
        Rect textBounds = new Rect();
        // Get inner vertical height
        outerTextPaint.getTextBounds("XqQgjWL", 0, 7, textBounds);

        int labelsH = (int) ((int) (minh + 2.0 * textBounds.height()) + 2.0f * this.circleRadius);
        int h = resolveSizeAndState((int) (labelsH + 2.0f * Math.max(circleFinishedWidth, circleUnfinishedWidth)), heightMeasureSpec, 0);

        textBounds = new Rect();
        // Get outer mean value width
        outerTextPaint.getTextBounds("X8888 xp left", 0, 13, textBounds);

        float minw = (getPaddingLeft() + getPaddingRight()) + 2.0f * this.circleRadius;
        int desiredWidth = Math.round(minw + 2.0f * (float) textBounds.width() + 2.0f * Math.max(circleFinishedWidth, circleUnfinishedWidth));
        int w = resolveSizeAndState(desiredWidth, widthMeasureSpec, 0);

        setMeasuredDimension(w, h);
    }


    /**
     * Every setter stores its value, calls invalidate to rebuild the paints and redraw, and then
     * calls requestLayout, since the measured size depends on the radius, the stroke and the outer
     * text size.
     */
    public void setCircleRadius(float radius) {
        this.circleRadius = radius;
        this.invalidate();
        this.requestLayout();
    }

    public void setCircleWidth(float circleWidth) {
        this.circleUnfinishedWidth = circleWidth;
        this.circleFinishedWidth = circleWidth;
        this.invalidate();
        this.requestLayout();
    }

    public void setInnerText(String innerText) {
        this.innerText = innerText;
        this.invalidate();
        this.requestLayout();
    }

    public void setInnerTextSize(float innerTextSize) {
        this.innerTextSize = innerTextSize;
        this.invalidate();
        this.requestLayout();
    }

    /**
     * Stores the text as given. Unlike the constructor, it does not trim the text or add the
     * separating space; setRightText does the same.
     */
    public void setLeftText(String leftText) {
        this.leftText = leftText;
        this.invalidate();
        this.requestLayout();
    }

    public void setOuterTextSize(float outerTextSize) {
        this.outerTextSize = outerTextSize;
        this.invalidate();
        this.requestLayout();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        this.invalidate();
        this.requestLayout();
    }

    public void setRightText(String rightText) {
        this.rightText = rightText;
        this.invalidate();
        this.requestLayout();
    }
}
