/*
 * Shows two colored blocks, each with a label, joined by a slanted divider, and can swap the left
 * label for an image loaded from a URL. The constructor reads the slope, text size, labels and
 * colors from XML attributes and scales the text size to the screen. buildLayout then discards
 * every child and recreates the left container, the SlopeSeparator and the right container.
 * RelativeLayout rules make the left block and the divider take the right block's height. Changing
 * the slope, the left text, either background color or the text size rebuilds everything. The
 * right text and both text colors update the existing views in place. SlopeSeparator sizes itself
 * from its height and slope and paints a triangle of the right color over the left color.
 */
package com.talrelin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.intrebari.cultura.generala.AttrResources;
import com.talrelin.intrebari.cultura.generala.R;

public class TextSeparatorView extends RelativeLayout {

    private Context context;
    private RelativeLayout leftContainer, rightContainer;
    private SlopeSeparator slopeSeparator;
    private TextView leftTextView, rightTextView;
    private ImageView leftImage;

    /**
     * Kept without clamping. SlopeSeparator.setSlope clamps its own copy, and setImageVisible
     * reads that copy back.
     */
    private float slope = 1f;

    private int leftBgColor = 0xEA00EA;
    private int rightBgColor = 0xFFEA00EA;
    private int leftTextColor = Color.BLACK;
    private int rightTextColor = Color.BLACK;

    private float textSize = 20f;

    private String leftLabel = "VAL1";
    private String rightLabel = "VAL2";

    public TextSeparatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                AttrResources.AnswerButtonStyle.TextSeparatorView,
                0, 0);
        try {
            slope = a.getFloat(6, 1f);
            // Read in pixels with a default of 10, then turned into a size relative to the screen
            // below.
            textSize = a.getDimensionPixelSize(7, 10);

            // scale the text size relative to the smallest screen side
            float sizePx = ScreenUtils.pxToDp(textSize, getContext()) / 12f / 96f;
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            sizePx = sizePx * 2.75f * Math.min(dm.widthPixels, dm.heightPixels);
            textSize = ScreenUtils.pxToDp(sizePx, getContext());

            // A label is null when its attribute is missing, replacing the "VAL1" or "VAL2"
            // default.
            leftLabel = a.getString(1);
            rightLabel = a.getString(4);
            String color = a.getString(0);
            // A missing color becomes "#", so it takes the literal path and gets the default. A
            // value that does not start with "#" is resolved as a color resource.
            if (color == null) color = "#";
            leftBgColor = color.startsWith("#")?
                    a.getColor(0, 0) :
                    ContextCompat.getColor(context, a.getResourceId(0, 0));

            color = a.getString(3);
            if (color == null) color = "#";
            rightBgColor = color.startsWith("#")?
                    a.getColor(3, 0) :
                    ContextCompat.getColor(context, a.getResourceId(3, 0));

            color = a.getString(2);
            if (color == null) color = "#";
            if (color.startsWith("#")){
                leftTextColor = a.getColor(2, 0);
                // A result of 0, from a missing attribute or a literal color of 0, falls back to
                // black. The resource path has no such fallback.
                if (leftTextColor == 0){
                    leftTextColor = Color.BLACK;
                }
            } else {
                leftTextColor = ContextCompat.getColor(context, a.getResourceId(2, 0));
            }
            color = a.getString(5);
            if (color == null) color = "#";
            if (color.startsWith("#")){
                rightTextColor = a.getColor(5, 0);
                if (rightTextColor == 0){
                    rightTextColor = Color.BLACK;
                }
            } else {
                rightTextColor = ContextCompat.getColor(context, a.getResourceId(5, 0));
            }
        } finally {
            a.recycle();
        }
        buildLayout();
    }

    private void buildLayout(){
        // Every child is dropped, including a loaded left image, so each rebuild starts again from
        // the current fields.
        removeAllViews();

        leftContainer = new RelativeLayout(context);
        rightContainer = new RelativeLayout(context);
        slopeSeparator = new SlopeSeparator(context);

        leftTextView = new TextView(context);
        rightTextView = new TextView(context);

        leftImage = new ImageView(context);

        // The ids must be set before the addRule calls below, because addRule copies getId() at
        // the moment it runs.
        leftContainer.setId(R.id.text_separator_left);
        rightContainer.setId(R.id.text_separator_right);
        slopeSeparator.setId(R.id.text_separator_separator);

        LayoutParams layoutParams;

        //Prepare layouts of left container
        layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // With no horizontal rule, the left container sits at the parent's left edge. The two
        // vertical rules stretch it to the right container's height.
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, rightContainer.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, rightContainer.getId());
        leftContainer.setBackgroundColor(leftBgColor);
        leftContainer.setLayoutParams(layoutParams);

        //Prepare layouts of slopeSeparator
        layoutParams = new LayoutParams(0, 1);

        // These rules match the right container's height and place the separator after the left
        // container. SlopeSeparator.onSizeChanged later replaces these params with an exact width
        // and height.
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, rightContainer.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, rightContainer.getId());
        layoutParams.addRule(RelativeLayout.RIGHT_OF, leftContainer.getId());
        slopeSeparator.setLayoutParams(layoutParams);
        slopeSeparator.setSlope(slope);
        slopeSeparator.setLeftColor(leftBgColor);
        slopeSeparator.setRightColor(rightBgColor);

        slopeSeparator.setVisibility(VISIBLE);

        (new Handler()).post(new Runnable() {
            @Override
            public void run() {
            }
        });

        //Layouts for right container
        layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        layoutParams.addRule(RelativeLayout.RIGHT_OF, slopeSeparator.getId());
        rightContainer.setBackgroundColor(rightBgColor);
        rightContainer.setLayoutParams(layoutParams);

        addView(leftContainer);
        addView(slopeSeparator);
        addView(rightContainer);

        //LayoutsForTextView
        layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        leftTextView.setLayoutParams(layoutParams);
        leftTextView.setText(leftLabel);
        leftTextView.setTextColor(leftTextColor);
        leftTextView.setTextSize(textSize);
        // Each label gets 2 dp of horizontal padding, for example 4 px at 320 dpi.
        int paddingPx = Math.round(getStrokePx());
        leftTextView.setPadding(paddingPx, 0, paddingPx, 0);
        leftContainer.addView(leftTextView);

        leftImage.setLayoutParams(layoutParams);
        leftImage.setAdjustViewBounds(true);
        leftImage.setScaleType(ImageView.ScaleType.FIT_XY);
        leftImage.setVisibility(GONE);
        leftContainer.addView(leftImage);

        layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        rightTextView.setLayoutParams(layoutParams);
        rightTextView.setText(rightLabel);
        rightTextView.setTextColor(rightTextColor);
        rightTextView.setTextSize(textSize);
        rightTextView.setPadding(paddingPx, 0, paddingPx, 0);
        rightTextView.setGravity(Gravity.CENTER);
        rightContainer.addView(rightTextView);

    }

    private float getStrokePx(){
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return 2f * (dm.densityDpi / 160f);
    }

    /**
     * Hides the left label and shows the left image. For a non-empty URL it loads the image into a
     * box twice as wide as the left container is tall, using the height read now. For a null or
     * empty URL nothing loads and the separator keeps its params. Any later rebuild discards the
     * image.
     */
    public void setImageVisible(String imgUrl) {
        slopeSeparator.setLeftColor(0xFFFFFF);
        leftTextView.setVisibility(GONE);

        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        leftImage.setLayoutParams(layoutParams);
        leftImage.setAdjustViewBounds(true);
        leftImage.setVisibility(VISIBLE);

        if (imgUrl != null && imgUrl.length() > 0){
            // centerInside with resize keeps the whole image inside that box. The no-image
            // drawable replaces it after a failure, and nothing shows while it loads.
            Picasso.with(context).load(imgUrl).centerInside()
                    .resize(2*leftContainer.getHeight(), leftContainer.getHeight()).
                    error(R.drawable.img_no_image_available).noPlaceholder().into(leftImage);

            (new Handler()).post(new Runnable() {
                @Override
                public void run() {
                    LayoutParams layoutParams = new LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                    layoutParams.addRule(RelativeLayout.ALIGN_TOP, leftContainer.getId());
                    layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, leftContainer.getId());
                    layoutParams.addRule(RelativeLayout.RIGHT_OF, leftContainer.getId());
                    // The left margin is minus height / |slope|, which is the separator's own
                    // width. Example: a container 60 px tall with slope 1.5 gives a margin of -40
                    // px.
                    layoutParams.setMargins(-Math.round(leftContainer.getHeight()/Math.abs(slopeSeparator.getSlope())), 0, 0, 0);

                    slopeSeparator.setLayoutParams(layoutParams);

                    setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Rebuilds the whole layout, so it also discards an image set by setImageVisible.
     */
    public void setLeftBGColor(int color) {
        leftBgColor = color;
        buildLayout();
    }

    public void setLeftText(String text) {
        leftLabel = text;
        buildLayout();
    }

    /**
     * Updates the existing view without a rebuild, as setRightText and setRightTextColor do, so a
     * loaded image stays.
     */
    public void setLeftTextColor(int color) {
        leftTextColor = color;
        leftTextView.setTextColor(leftTextColor);
    }

    public void setRightBGColor(int color) {
        rightBgColor = color;
        buildLayout();
    }

    public void setRightText(String text) {
        rightLabel = text;
        rightTextView.setText(text);
    }

    public void setRightTextColor(int color) {
        rightTextColor = color;
        rightTextView.setTextColor(rightTextColor);
    }

    public void setSlope(float slope) {
        this.slope = slope;
        buildLayout();
    }

    /**
     * The new size goes to TextView.setTextSize unchanged, without the screen scaling the
     * constructor applies.
     */
    public void setTextSize(float textSize){
        this.textSize = textSize;
        buildLayout();
    }

    public final class SlopeSeparator extends View {

        private Paint leftPaint, rightPaint, strokePaint;
        private int leftColor = 0xEA00EA;
        private int rightColor = 0xFFEA00EA;
        private int dividerColor = 0xFFEFEFF4;
        /**
         * setSlope keeps this value out of (-0.2, 0.2), so the divisions by slope in onMeasure and
         * onSizeChanged never divide by zero.
         */
        private float slope = 1f;

        public SlopeSeparator(Context context) {
            super(context);
            initPaints();
        }

        private void initPaints(){
            rightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rightPaint.setColor(rightColor);
            rightPaint.setStyle(Paint.Style.FILL);
            leftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            leftPaint.setColor(leftColor);
            leftPaint.setStyle(Paint.Style.FILL);
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setColor(dividerColor);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(strokeWidthPx());
        }

        private float strokeWidthPx(){
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            return 2f * (dm.densityDpi / 160f);
        }

        public final float getSlope(){
            return slope;
        }

        /**
         * Each call rebuilds the three paints from the current color fields. That is how
         * setLeftColor and setRightColor take effect.
         */
        @Override
        public final void invalidate(){
            initPaints();
            super.invalidate();
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            // The whole padded rectangle is filled with the left color first. The right color is
            // then drawn over it as a triangle.
            Path leftPath = new Path();
            leftPath.reset();
            //set path same as layout bounds (solid shape)
            leftPath.moveTo(getPaddingLeft(), getPaddingTop());
            leftPath.lineTo(getPaddingLeft(), getHeight() - getPaddingBottom());
            leftPath.lineTo(getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            leftPath.lineTo(getWidth() - getPaddingRight(), getPaddingTop());
            leftPath.lineTo(getPaddingLeft(), getPaddingTop());
            //draw path
            canvas.drawPath(leftPath, leftPaint);

            Path rightPath = new Path();
            rightPath.reset();
            //draw separator
            if (slope > 0){
                rightPath.moveTo(getWidth() - getPaddingRight(), getPaddingTop());
                rightPath.lineTo(getPaddingLeft(), getHeight() - getPaddingBottom());
                rightPath.lineTo(getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
                rightPath.lineTo(getWidth() - getPaddingRight(), getPaddingTop());
                canvas.drawLine(getWidth() - getPaddingRight(),
                        getPaddingTop(), getPaddingLeft(), getHeight() - getPaddingBottom(),  strokePaint);
            } else {
                rightPath.moveTo(getPaddingLeft(), getPaddingTop());
                rightPath.lineTo(getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
                rightPath.lineTo(getWidth() - getPaddingRight(), getPaddingTop());
                rightPath.lineTo(getPaddingLeft(), getPaddingTop());
                canvas.drawLine(getPaddingLeft(), getPaddingTop(),
                        getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), strokePaint);
            }
            //draw path
            canvas.drawPath(rightPath, rightPaint);
        }

        @Override
        protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = View.MeasureSpec.getSize(widthMeasureSpec);
            int h = View.MeasureSpec.getSize(heightMeasureSpec);
            // The width follows the offered height: |round(h / slope)|. If that is larger than the
            // offered width, the width is capped and the height recomputed from it. Example: h 60
            // and slope 1.5 give a width of 40. If only 30 is offered, the width becomes 30 and
            // the height 45. Both sizes are then forced with EXACTLY.
            int wa = Math.abs(Math.round(h/this.slope));
            if (wa > w){
                wa = w;
                h = Math.abs(Math.round(wa*this.slope));
            }
            super.onMeasure(
                    View.MeasureSpec.makeMeasureSpec(wa, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        }

        @Override
        public final void onSizeChanged (int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // The same rules are replaced with an exact size after every size change. The width
            // uses |slope|, as in onMeasure; the sign only picks the drawing direction.
            RelativeLayout.LayoutParams layoutParams = new LayoutParams(
                    Math.round(h/Math.abs(this.slope)), h);
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, rightContainer.getId());
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, rightContainer.getId());
            layoutParams.addRule(RelativeLayout.RIGHT_OF, leftContainer.getId());
            setLayoutParams(layoutParams);
        }

        public final void setLeftColor(int color) {
            this.leftColor = color;
            invalidate();
            requestLayout();
        }

        public final void setRightColor(int color) {
            this.rightColor = color;
            invalidate();
            requestLayout();
        }
        public final void setSlope(float slope) {
            this.slope = slope;
            // Values in (0, 0.2) become 0.2, and values in (-0.2, 0] become -0.2. For example, 0.1
            // gives 0.2, 0 gives -0.2, and -0.5 stays as it is.
            if (this.slope > 0.0f && this.slope < 0.2f){
                this.slope = 0.2f;
            } else if (this.slope <= 0.0f && this.slope > -0.2f){
                this.slope = -0.2f;
            }

            invalidate();
            requestLayout();
        }

    }

}
