/*
 * Draws a line chart of two running-total series, named my and others, with quarter labels along
 * the x axis and tens along the y axis. Callers append points with addPoint: each point adds its
 * value to its series' total, and its kind picks the marker drawn there. The overridden invalidate
 * builds every paint from resources and onDraw reads those paints, so invalidate has to run before
 * the first draw; both constructors call it. onDraw lays out the axes from the padding and label
 * sizes, draws the others series and then the my series over it, and writes each series' final
 * total beside its last point.
 */
package com.talrelin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;

import com.talrelin.classes.ScreenUtils;
import com.talrelin.intrebari.cultura.generala.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChartView extends View {

    private int headerColor;
    private int myColor;
    private int othersColor;
    private int axisColor;

    private int backgroundColor;

    private float labelTextSize = 0;
    private float valueTextSize= 0;
    private float lineWidth = 0;
    private float axisWidth = 0;

    private Paint labelPaint;
    private Paint myTextPaint;
    private Paint othersTextPaint;
    private Paint myLinePaint;
    private Paint othersLinePaint;
    private Paint axisPaint;
    private Paint backgroundPaint;
    private Paint myFillPaint;
    private Paint othersFillPaint;

    /**
     * One chart entry. value is added to the series' running total, and kind selects the marker: 1
     * to 4 draw an image, and any other value draws a plain ring.
     */
    final public class DataPoint {
        int value;
        int kind;
    }

    /**
     * Number of x steps with a tick. onDraw splits the plot width into quarterCount + 1 steps, so
     * an 11th point lands on the right edge and any later one lands past it.
     */
    public int quarterCount = 10;
    /**
     * Top of the y scale in value units. onDraw truncates it to whole tens, so 55 draws the same
     * five labels, 10 to 50, as 50 does.
     */
    public int maxValue = 50;

    public List<DataPoint> myData = new ArrayList<>();
    public List<DataPoint> othersData = new ArrayList<>();

    /**
     * Draws one point's marker centred on (x, y) with a 5 dp radius. Kinds 1 to 4 first fill the
     * disc with the background colour so the line under it is hidden, then draw their image into
     * the same square. Any other kind fills a disc in the series colour and covers it with a
     * background disc 1 dp smaller, which leaves a ring.
     */
    private void drawMarker(float x, float y, int kind, boolean isMy, Canvas canvas) {
        RectF rect = null;
        float circleBitmapWidth = ScreenUtils.toDensityPxInt(5, getContext());
        float circleStrokeWidth = ScreenUtils.toDensityPxInt(1, getContext());
        float circleRadius = ScreenUtils.toDensityPxInt(5, getContext());
        Paint paint = isMy ? myFillPaint : othersFillPaint;

        switch (kind) {
            case 1:
                rect = new RectF(x - circleRadius, y - circleRadius, x + circleRadius, y + circleRadius);
                canvas.drawArc(rect, 0, 360, false, backgroundPaint);
                Drawable h1 = ResourcesCompat.getDrawable(getResources(), R.drawable.img_h1, null);
                h1.setBounds(Math.round(rect.left) , Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
                h1.draw(canvas);
                break;
            case 2:
                rect = new RectF(x - circleRadius, y - circleRadius, x + circleRadius, y + circleRadius);
                canvas.drawArc(rect, 0, 360, false, backgroundPaint);
                Drawable h2 = ResourcesCompat.getDrawable(getResources(), R.drawable.img_h2, null);
                h2.setBounds(Math.round(rect.left) , Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
                h2.draw(canvas);
                break;
            case 3:
                rect = new RectF(x - circleRadius, y - circleRadius, x + circleRadius, y + circleRadius);
                canvas.drawArc(rect, 0, 360, false, backgroundPaint);
                Drawable h3 = ResourcesCompat.getDrawable(getResources(), R.drawable.img_h3, null);
                h3.setBounds(Math.round(rect.left) , Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
                h3.draw(canvas);
                break;
            case 4:
                rect = new RectF(x - circleRadius, y - circleRadius, x + circleRadius, y + circleRadius);
                canvas.drawArc(rect, 0, 360, false, backgroundPaint);
                Drawable h4 = ResourcesCompat.getDrawable(getResources(), R.drawable.img_h4, null);
                h4.setBounds(Math.round(rect.left) , Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
                h4.draw(canvas);
                break;
            default:
                rect = new RectF(x - circleRadius, y - circleRadius, x + circleRadius, y + circleRadius);
                canvas.drawArc(rect, 0, 360, false, paint);

                rect = new RectF(x - circleRadius + circleStrokeWidth, y - circleRadius + circleStrokeWidth,
                        x + circleRadius - circleStrokeWidth, y + circleRadius - circleStrokeWidth);
                canvas.drawArc(rect, 0, 360, false, backgroundPaint);

        }

    }

    /**
     * Appends a point to myData when isMy is true and to othersData otherwise, storing
     * imageResource as the point's kind. It does not redraw the view, so the point appears at the
     * next draw.
     */
    public final void addPoint(boolean isMy, int value, int imageResource) {
        if (isMy) {
            DataPoint point = new DataPoint();
            point.value = value;
            point.kind= imageResource;
            myData.add(point);
        } else {
			DataPoint point = new DataPoint();
            point.value = value;
            point.kind= imageResource;
            othersData.add(point);
        }

    }

    /**
     * Seeds both series with ten sample points each, so the others series ends at a total of 33
     * and the my series at 32. The call to invalidate then builds the paints.
     */
    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        addPoint(true, 5, 0);
        addPoint(true, 4, 0);
        addPoint(true, 0, 1);
        addPoint(true, 0, 0);
        addPoint(true, 4, 0);
        addPoint(true, 4, 0);
        addPoint(true, 5, 2);
        addPoint(true, 5, 0);
        addPoint(true, 0, 3);
        addPoint(true, 5, 4);
		
        addPoint(false, 0, 0);
        addPoint(false, 5, 1);
        addPoint(false, 0, 0);
        addPoint(false, 5, 0);
        addPoint(false, 5, 4);
        addPoint(false, 5, 0);
        addPoint(false, 0, 2);
        addPoint(false, 4, 0);
        addPoint(false, 5, 3);
        addPoint(false, 4, 0);
		
        this.invalidate();
    }

    /**
     * Starts with empty series. invalidate is still needed here because the paints only exist once
     * it has run.
     */
    public ChartView(Context context) {
        super(context);
        this.invalidate();
    }

    /**
     * Converts the 14 sp text sizes and the 1 dp and 0.8 dp stroke widths to pixels, reads the
     * five colours, and replaces all nine paints before asking for a redraw.
     */
    @Override
    public void invalidate() {
        this.labelTextSize = ScreenUtils.toScaledDensityPx(14, getContext());
        this.valueTextSize = ScreenUtils.toScaledDensityPx(14, getContext());
        this.lineWidth = ScreenUtils.toDensityPxInt(1, getContext());
        this.axisWidth = ScreenUtils.toDensityPxInt(0.8f, getContext());

        this.headerColor = ContextCompat.getColor(getContext(), R.color.quizHeader);
        this.myColor = ContextCompat.getColor(getContext(), R.color.graphMy);
        this.othersColor = ContextCompat.getColor(getContext(), R.color.graphOthers);
        this.axisColor = ContextCompat.getColor(getContext(), R.color.graphAxes);
        this.backgroundColor = ContextCompat.getColor(getContext(), R.color.colorBackground);

        this.labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.labelPaint.setColor(headerColor);
        this.labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        this.labelPaint.setTextSize(this.labelTextSize);

        this.myTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.myTextPaint.setColor(myColor);
        this.myTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        this.myTextPaint.setTextSize(this.valueTextSize);

        this.othersTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.othersTextPaint.setColor(othersColor);
        this.othersTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        this.othersTextPaint.setTextSize(this.valueTextSize);

        this.myLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.myLinePaint.setColor(myColor);
        this.myLinePaint.setStyle(Style.STROKE);
        this.myLinePaint.setStrokeWidth(lineWidth);

        this.othersLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.othersLinePaint.setColor(othersColor);
        this.othersLinePaint.setStyle(Style.STROKE);
        this.othersLinePaint.setStrokeWidth(lineWidth);


        this.axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.axisPaint.setColor(axisColor);
        this.axisPaint.setStyle(Style.STROKE);
        this.axisPaint.setStrokeWidth(axisWidth);
		
        this.backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.backgroundPaint.setColor(backgroundColor);
        this.backgroundPaint.setStyle(Style.FILL);

        this.myFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.myFillPaint.setColor(myColor);
        this.myFillPaint.setStyle(Style.FILL);

        this.othersFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.othersFillPaint.setColor(othersColor);
        this.othersFillPaint.setStyle(Style.FILL);

        super.invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(backgroundColor);

        // Label positions
		int labelMargin = ScreenUtils.toDensityPxInt(6, getContext());
		
        final int actualLeft = getPaddingLeft();
        final int actualRight = getWidth() - getPaddingRight();
        final int actualTop = getPaddingTop();
        final int actualBottom = getHeight() - getPaddingBottom();
        // Half-length of a tick mark: each tick reaches this far to both sides of its axis.
        final float labelBoxHeight = ScreenUtils.toDensityPxInt(3, getContext());

        Rect labelTextBounds = new Rect();
        Rect myValueTextBounds = new Rect();
        Rect othersValueTextBounds = new Rect();

        // The bounds of this three-character sample set the margins kept free on the left and
        // right, for y labels and end totals, and at the bottom, for the quarter labels.
        String labelText = "900";
        labelPaint.getTextBounds(labelText, 0, labelText.length(), labelTextBounds);

        final float left = actualLeft + labelTextBounds.width();
        final float right = actualRight - labelTextBounds.width();
        final float bottom = (float) (actualBottom - labelTextBounds.height());
        final float top = (float) actualTop;

        int quarterCount = this.quarterCount;
        // Width of one x step. Dividing by quarterCount + 1 leaves one free step at the right:
        // with a 220 px plot and 10 quarters, scaleX is 20 and the points run from left + 20 to
        // left + 200.
        float scaleX = (right - left) / (quarterCount + 1), x;
        for (int i = 1; i <= quarterCount; i++) {
            x = i * scaleX + left;
            // Only odd steps get a label (Q1, Q3, ...), each centred on its x below the axis.
            if (i > 0 && i % 2 == 1) {
                labelText = "Q".concat(String.valueOf(i));
                labelPaint.getTextBounds(labelText, 0, labelText.length(), labelTextBounds);
                canvas.drawText(labelText, x - labelTextBounds.exactCenterX(), bottom + labelMargin + labelTextBounds.height(),
                        this.labelPaint);
            }
        }

        final float maxXValue = quarterCount;
        float scaleY;
        canvas.drawLine(left, bottom, right, bottom, this.axisPaint);
        for (int i = 1; i <= maxXValue; i++) {
            x = left + i * scaleX;
            canvas.drawLine(x, bottom - labelBoxHeight, x, bottom + labelBoxHeight, this.axisPaint);
        }


        int maxLineValue = maxValue;
        // Integer division, so the y range is a whole number of tens: a maxValue of 50 gives 5,
        // and so does 55.
        int totalLine = maxLineValue / 10;
        // Pixels per value unit: the plot height spread over totalLine * 10 units. A 200 px plot
        // with totalLine 5 gives 4 px per unit.
        scaleY = (bottom - top) / totalLine / 10;

        for (int i = 1; i <= totalLine; i++) {
            labelText = Integer.toString(i * 10);
            labelPaint.getTextBounds(labelText, 0, labelText.length(), labelTextBounds);
            canvas.drawText(labelText, left - labelTextBounds.width() - labelMargin, bottom - 10 * i * scaleY
                             - labelTextBounds.exactCenterY(), labelPaint);
        }

        float y;
        float maxYValue = totalLine * 10;
        canvas.drawLine(left, bottom, left, top, this.axisPaint);
        // Ticks mark each ten below the top: with totalLine 5 they sit at 10 to 40, and the top
        // end of the axis gets none.
        for (int i = 1; i < maxYValue / 10; i++) {
            y = bottom - 10 * i * scaleY;
            canvas.drawLine(left - labelBoxHeight, y, left + labelBoxHeight, y, this.axisPaint);
        }

        
        // others graph
        float othersLastX = 0, othersLastY = 0;
        // The x counter numbers the points and the y counter keeps the running total, so the
        // values 0, 5, 0, 5 reach the heights 0, 5, 5, 10. Each segment starts at the previous
        // point, and the first one starts at the origin.
        int othersXCounter = 0, othersYCounter = 0;
        int previousLineType = 0;
		float firstX = left, firstY = bottom;
        String othersXYValueText = "";
        Iterator<DataPoint> iter = othersData.iterator();
        while (iter.hasNext()) {
            DataPoint xy = iter.next();
            othersXCounter++;
            othersYCounter = othersYCounter + xy.value;
            
            x = left + (othersXCounter * scaleX);
            y = bottom - (othersYCounter * scaleY);

            canvas.drawLine(firstX, firstY, x, y, this.othersLinePaint);
			
            boolean lastPoint = othersXCounter == othersData.size(); 
            // A point's marker is drawn while the next point is handled, after the segment leaving
            // it, so the marker covers both line ends that meet there. previousLineType starts at
            // 0, which gives the origin a plain ring.
            drawMarker(firstX, firstY, previousLineType, false, canvas);
            previousLineType = xy.kind;

			// The last point has no following segment, so its marker is drawn at once with its own
			// kind, and its total and position are kept for the end label. An empty list leaves
			// the text empty and the position at 0, 0.
			if (lastPoint) {
				drawMarker(x, y, xy.kind, false, canvas);
				othersXYValueText = Integer.toString(othersYCounter);
				othersLastX = x;
				othersLastY = y;
			}
           
			firstX = x;
            firstY = y;
        }

        //draw my point
        drawMarker(left, bottom, 0, true, canvas);

        // The my series is walked the same way after others, so its line and markers are drawn on
        // top. Its counters restart from the origin.
        int myYCounter = 0, myXCounter = 0;
        firstX = left;
        firstY = bottom;
        previousLineType = 0;
        String myXYValueText = "";
        float myLastX = 0, myLastY = 0;
        iter = myData.iterator();
        while (iter.hasNext()) {
            DataPoint xy = iter.next();
            myXCounter++;
            myYCounter = myYCounter + xy.value;
            x = left + (myXCounter * scaleX);
            y = bottom - (myYCounter * scaleY);

            canvas.drawLine(firstX, firstY, x, y, this.myLinePaint);
            
            boolean lastPoint = myXCounter == myData.size(); 
            drawMarker(firstX, firstY, previousLineType, true, canvas);
            previousLineType = xy.kind;

			if (lastPoint) {
				drawMarker(x, y, previousLineType, true, canvas);
				myLastX = x;
				myLastY = y;
				myXYValueText = Integer.toString(myYCounter);
			}

            firstX = x;
            firstY = y;
        }


        myTextPaint.getTextBounds(myXYValueText, 0, myXYValueText.length(), myValueTextBounds);
        othersTextPaint.getTextBounds(othersXYValueText, 0, othersXYValueText.length(), othersValueTextBounds);
        
		// End labels start 12 dp to the right of their last point: 6 dp plus labelMargin.
		int textMargin = ScreenUtils.toDensityPxInt(6, getContext()) + labelMargin;
		
		// When the end points are further apart vertically than the taller label, each label is
		// centred on its own point.
		if (Math.abs(myLastY - othersLastY) >  Math.max(myValueTextBounds.height(), othersValueTextBounds.height()) )
		{
			canvas.drawText(myXYValueText, myLastX + textMargin, 
			myLastY - myValueTextBounds.exactCenterY(), 
			this.myTextPaint);

			canvas.drawText(othersXYValueText, othersLastX + textMargin, 
			othersLastY - othersValueTextBounds.exactCenterY(), 
			this.othersTextPaint);
		}
		else
		{
			// the end values are too close: push the two labels apart vertically
			float deltaTextY = (Math.max(myValueTextBounds.height(), othersValueTextBounds.height()) - Math.abs(myLastY - othersLastY)) / 2;
			// The label of the lower point (larger y) moves down and the other moves up, each by
			// half the overlap, so their centres end one label height apart. With 20 px labels and
			// points 6 px apart, each label moves 7 px.
			deltaTextY = myLastY > othersLastY ? -deltaTextY : deltaTextY;
			float deltaMyTextY = myLastY - myValueTextBounds.exactCenterY() - deltaTextY;
			float deltaOthersTextY = othersLastY - othersValueTextBounds.exactCenterY() + deltaTextY;

			canvas.drawText(myXYValueText, myLastX + textMargin, deltaMyTextY, this.myTextPaint);
			canvas.drawText(othersXYValueText, othersLastX + textMargin, deltaOthersTextY, this.othersTextPaint);		
			
			
		}
		
        

    }

    /**
     * The desired size is only the padding, so the chart has no content size of its own: under an
     * at-most spec it measures to just its padding, while an exact spec is taken as given.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Try for a width based on our minimum
        int minw = getPaddingLeft() + getPaddingRight();

        int w = resolveSizeAndState(minw, widthMeasureSpec, 0);
        int minh = getPaddingBottom() + getPaddingTop();

        int h = resolveSizeAndState(minh, heightMeasureSpec, 0);

        setMeasuredDimension(w, h);
    }
}
