/*
 * Draws a two-colour divider split along a diagonal. The whole view is filled with the left
 * colour, a triangle in the right colour covers one side of a diagonal, and a line is stroked
 * along that diagonal. The sign of slope picks the diagonal, and its size sets the width in
 * onMeasure relative to one line of text. Because invalidate rebuilds the paints, each setter only
 * stores its value and invalidates.
 */
package com.talrelin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.talrelin.intrebari.cultura.generala.AttrResources;

public class CustomSeparator extends View {

	private float slope = 1f;
    private float textSize = 12f;
    private float strokeWidth = 0;

	private int leftColor = 15335658;
	private int rightColor = -1441558;
    private int lineColor = -1052684;

	private Paint leftPaint;
    private Paint rightPaint;
    private Paint linePaint;
    private Paint textPaint;
	
	public CustomSeparator(Context context, AttributeSet attrs) {
        super(context, attrs);
		// The numbers below are positions in this styleable array. Sizes the layout leaves out
		// keep the field defaults.
		TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, AttrResources.AnswerButtonStyle.CustomSeparator, 0, 0);

		try {

            this.slope = attributes.getFloat(4, this.slope);
            this.textSize = attributes.getDimension(5, this.textSize);
            this.strokeWidth = attributes.getDimension(2, this.strokeWidth);

            // a value starting with '#' is a literal color, anything else a color resource
            String leftColorValue = attributes.getString(0);
            if (leftColorValue == null) {
                // A missing attribute counts as a literal colour, so getColor falls back to the
                // current field value.
                leftColorValue = "#";
            }

            if (leftColorValue.startsWith("#")) {
                this.leftColor = attributes.getColor(0, this.leftColor);

            } else {
                this.leftColor = ContextCompat.getColor(context, attributes.getResourceId(0, 0));
            }

            String rightColorValue = attributes.getString(3);
            if (rightColorValue == null) {
                rightColorValue = "#";
            }

            if (rightColorValue.startsWith("#")) {
                this.rightColor = attributes.getColor(3, this.rightColor);

            } else {
                this.rightColor = ContextCompat.getColor(context, attributes.getResourceId(3, 0));
            }

            String lineColorValue = attributes.getString(1);
            if (lineColorValue == null) {
                lineColorValue = "#";
            }

            if (lineColorValue.startsWith("#")) {
                this.lineColor = attributes.getColor(1, this.lineColor);

            } else {
                this.lineColor = ContextCompat.getColor(context, attributes.getResourceId(1, 0));
            }

            this.initPaints();
		}
		finally {
            attributes.recycle();
        }
    }

	/**
	 * textPaint gets no colour. It is used only for its metrics, from which onMeasure takes the
	 * height.
	 */
	private void initPaints() {
		this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
		this.textPaint.setTextSize(this.textSize);
		
		this.rightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.rightPaint.setColor(this.rightColor);
		this.rightPaint.setStyle(Style.FILL);

		this.leftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.leftPaint.setColor(this.leftColor);
		this.leftPaint.setStyle(Style.FILL);

		this.linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.linePaint.setColor(this.lineColor);
        this.linePaint.setStyle(Style.STROKE);
		this.linePaint.setStrokeWidth(this.strokeWidth);

	}

	@Override
    public void invalidate() {
        this.initPaints();
        super.invalidate();
    }
	
	
	@Override
    protected void onDraw(Canvas canvas) {
		float x = 0 + 0;
		float y = 0 + 0;
		
		Path path = new Path();
		path.reset();
		path.moveTo(0, 0);
		path.lineTo(0, getHeight() + y);
		path.lineTo(getWidth() + x, getHeight() + y);
		path.lineTo(getWidth() + x, 0);
		path.lineTo(0, 0);

		canvas.drawPath(path, this.leftPaint);

		path.reset();
		// Positive slope: the right-colour triangle is the lower-right half, below the line from
		// the top-right to the bottom-left corner.
		if (this.slope > 0)
		{
			path.moveTo(getWidth() + x, 0);
			path.lineTo(0, getHeight() + y);
			path.lineTo(getWidth() + x, getHeight() + y);
			path.lineTo(getWidth() + x, 0);

			canvas.drawLine(getWidth() + x, 0, 0, getHeight() + y, this.linePaint);
		}
		else
		{
			// Zero or negative slope: the triangle is the upper-right half, above the line from
			// the top-left to the bottom-right corner.
			path.moveTo(0, 0);
			path.lineTo(getWidth() + x, getHeight() + y);
			path.lineTo(getWidth() + x, 0);
			path.lineTo(0, 0);

			canvas.drawLine(0, 0, getWidth() + x, getHeight() + y, this.linePaint);
		}

		// The triangle is filled after the line is stroked, so it covers the half of the stroke
		// that lies on its side of the diagonal.
		canvas.drawPath(path, this.rightPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The size ignores the measure specs. Height is one text line plus padding, and width is
        // height / |slope|. For example, h = 30 with slope 1.5 gives w = 20.
        float h = this.textPaint.descent()  - this.textPaint.ascent() + getPaddingTop()  + getPaddingBottom();
        float w = h / Math.abs(slope);
            setMeasuredDimension(Math.round(w), Math.round(h));
    }


	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}


	public void setLeftColor(int leftColor) {
		this.leftColor = leftColor;
		this.invalidate();
		this.requestLayout();
	}


	public void setRightColor(int rightColor) {
		this.rightColor = rightColor;
		this.invalidate();
		this.requestLayout();
	}


	public void setSlope(float slope) {
		this.slope = slope;
        // Keeps |slope| at least 0.2 and keeps its sign, so the width h / |slope| in onMeasure
        // stays at most five times the height. Zero counts as negative and becomes -0.2. For
        // example, 0.1 becomes 0.2, and a 30 px height then gives a width of 150 px.
        if (this.slope > 0 && this.slope < 0.2) {
            this.slope = 0.2f;

        } else if (this.slope <= 0 && this.slope > -0.2) {
            this.slope = -0.2f;
        }

        this.invalidate();
        this.requestLayout();
    }

    
	public void setTextSize(float textSize) {
        this.textSize = textSize;
        // The override rebuilds textPaint with the new size; the measured height follows it.
        this.invalidate();
        this.requestLayout();
	}
}
