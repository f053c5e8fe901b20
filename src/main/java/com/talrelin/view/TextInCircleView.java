/*
 * Draws a round badge that shows either centered text or a round avatar loaded from a URL. The
 * constructor reads the text, size and colors from XML attributes. It builds a label and a hidden
 * avatar, both filling the view, and paints the circle as a layered background. applyColors
 * rebuilds that background from the stored colors and switches between label and avatar.
 * setNrQuestion shows a number and hides the badge when the number is not positive.
 */
package com.talrelin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.intrebari.cultura.generala.AttrResources;
import com.talrelin.intrebari.cultura.generala.R;

public class TextInCircleView extends RelativeLayout {

    private RoundedImageView avatar;
    private TextView label;

    private String text = "";
    private float textSize = 20f;
    private int textColor = Color.BLACK;

    private int fillColor = 0xFFF0F0F0;
    private int ringColor = 0xFF2F585A;
    private int dotColor = 0xFFF0F0F0;
    private int highlightColor = 0xFF2F585A;
    /**
     * True selects the two-layer circle and false the four-layer ring. After construction, only
     * applyColors changes it.
     */
    private boolean singleLayer = true;

    public TextInCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                AttrResources.AnswerButtonStyle.TextInCircleView,
                0, 0);

        try {
            text = a.getString(3);
            // The dimension is in pixels, and toScaledPx below converts it again before it
            // reaches the TextView.
            textSize = a.getDimensionPixelSize(5, 20);
            String tempColor = a.getString(4);
            // A missing attribute becomes "#", so it takes the literal path and getColor returns
            // the default. Any other value that does not start with "#" is resolved as a color
            // resource through ContextCompat.
            if (tempColor == null) tempColor = "#";
            textColor = tempColor.startsWith("#")?
                    a.getColor(4, Color.BLACK) :
                    ContextCompat.getColor(context,
                            a.getResourceId(4, 0));

            tempColor = a.getString(0);
            if (tempColor == null) tempColor = "#";
            fillColor = tempColor.startsWith("#")? a.getColor(0, 0xFFF0F0F0) :
                    ContextCompat.getColor(context,
                            a.getResourceId(0, 0));

            tempColor = a.getString(1);
            if (tempColor == null) tempColor = "#";
            ringColor = tempColor.startsWith("#")? a.getColor(1, 0xFF2F585A) :
                    ContextCompat.getColor(context,
                            a.getResourceId(1, 0));

            tempColor = a.getString(0);
            if (tempColor == null) tempColor = "#";
            dotColor = tempColor.startsWith("#")? a.getColor(0, 0xFFF0F0F0) :
                    ContextCompat.getColor(context,
                            a.getResourceId(0, 0));

            tempColor = a.getString(2);
            if (tempColor == null) tempColor = "#";
            highlightColor = tempColor.startsWith("#")? a.getColor(2, 0xFF2F585A) :
                    ContextCompat.getColor(context,
                            a.getResourceId(2, 0));

        } finally {
            a.recycle();
        }

        // Clears any children first, so the view holds exactly the label and the avatar.
        removeAllViews();

        //TEXT LAYOUT
        label = new TextView(getContext());
        label.setText(text);
        label.setTextSize(ScreenUtils.toScaledPx(textSize, getContext()));
        label.setTextColor(textColor);
        label.setGravity(Gravity.CENTER);
        label.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // AVATAR LAYOUT
        avatar = new RoundedImageView(getContext());
        avatar.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // GONE keeps the label alone over the background until applyColors asks for the avatar.
        avatar.setVisibility(View.GONE);

        // INITIAL SETUP (TEXT INSIDE, AVATAR INVISIBLE)
        setBackgroundDrawable(
                singleLayer ? createCircleDrawable(getContext(), fillColor, highlightColor)
                        : createRingDrawable(getContext(), fillColor, ringColor, dotColor, highlightColor));
        // The avatar is added second, so it draws above the label. Both fill the view, so only
        // their visibility decides which one shows.
        addView(label);
        addView(avatar);
    }

    /**
     * Converts dp to pixels from densityDpi: 1 dp at 480 dpi gives 1 * 480 / 160 = 3 px.
     */
    private static float dpToPixels(float value, Context ctx){
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return value * (dm.densityDpi / 160f);
    }

    /**
     * Layer 0 fills the bounds with fillClr. Layer 1 is inset 1 dp on every side and covers the
     * rest with highlightClr, so fillClr shows only as a thin rim. Example: a 100 px view at 320
     * dpi gets a 2 px inset and a 96 px highlight disc.
     */
    private static LayerDrawable createCircleDrawable(
            Context ctx, int fillClr, int highlightClr){
        ShapeDrawable fill = new ShapeDrawable(new OvalShape());
        fill.getPaint().setColor(fillClr);
        ShapeDrawable highlight = new ShapeDrawable(new OvalShape());
        highlight.getPaint().setColor(highlightClr);
        int highlightStrokePx = Math.round(dpToPixels(1f, ctx));
        LayerDrawable drawables = new LayerDrawable(new Drawable[] {
                fill, highlight
        });
        drawables.setLayerInset(1,
                highlightStrokePx, highlightStrokePx, highlightStrokePx, highlightStrokePx);
        return drawables;
    }

    /**
     * Each layer's inset grows with its index: 1 dp for the ring, 3 dp for the dot and 4 dp for
     * the highlight. From the edge inward, that gives a 1 dp fill rim, a 2 dp ring band, a 1 dp
     * dot band and a highlight disc. At 160 dpi these bands are 1, 2 and 1 px.
     */
    private static LayerDrawable createRingDrawable(
            Context ctx, int fillClr, int ringClr,
            int dotClr, int highlightClr){
        ShapeDrawable fill, ring, dot, highlight;
        fill = new ShapeDrawable(new OvalShape());
        fill.getPaint().setColor(fillClr);
        ring = new ShapeDrawable(new OvalShape());
        ring.getPaint().setColor(ringClr);
        dot = new ShapeDrawable(new OvalShape());
        dot.getPaint().setColor(dotClr);
        highlight = new ShapeDrawable(new OvalShape());
        highlight.getPaint().setColor(highlightClr);

        float dotAreaPxSpace = dpToPixels(4f, ctx);
        float ringPxWidth = dpToPixels(3f, ctx);
        float highlightPxWidth = dpToPixels(1f, ctx);
        int dotAreaPx = Math.round(dotAreaPxSpace);
        int ringPx = Math.round(ringPxWidth);
        int highlightPx = Math.round(highlightPxWidth);
        LayerDrawable drawables;
        drawables = new LayerDrawable(new Drawable[]{
                fill, ring, dot, highlight
        });
        drawables.setLayerInset(3, dotAreaPx, dotAreaPx, dotAreaPx, dotAreaPx);
        drawables.setLayerInset(2, ringPx, ringPx, ringPx, ringPx);
        drawables.setLayerInset(1, highlightPx, highlightPx, highlightPx, highlightPx);
        return drawables;
    }

    /**
     * fillColor and dotColor keep their constructor values; only the highlight, the ring and the
     * layer choice change. Exactly one of avatar and label stays visible.
     */
    public final void applyColors(int hlClr, int rngClr, boolean singleLayerFlg, boolean showAvatar){
        highlightColor = hlClr;
        ringColor = rngClr;
        singleLayer = singleLayerFlg;
        setBackgroundDrawable(
                singleLayer ? createCircleDrawable(getContext(), fillColor, highlightColor)
                        : createRingDrawable(getContext(), fillColor, ringColor, dotColor, highlightColor));
        avatar.setVisibility(showAvatar? View.VISIBLE : View.GONE);
        label.setVisibility(showAvatar? View.GONE : View.VISIBLE);
    }

    /**
     * Picasso loads the image asynchronously. fit() waits until the avatar has a measured size,
     * then crops to it. The default avatar drawable shows while loading and after a failure.
     * Visibility is not changed here.
     */
    public void setImgURL(String url) {
        RequestCreator request = Picasso.with(getContext()).load(url);
        request.fit();
        request.centerCrop().error(R.drawable.img_avatar)
                .placeholder(R.drawable.img_avatar).into(avatar);
    }

    /**
     * For example, 3 shows "3" and shows the view. 0 sets "0" but hides the view with INVISIBLE,
     * so it keeps its space in the layout.
     */
    public void setNrQuestion(int nr) {
        setText(Integer.toString(nr));
        this.setVisibility(nr > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    public void setSize(int size){
        // Needs layout params, so call it only after the view is attached to a parent or given
        // params. Changing them in place does not request a new layout, so one is requested here.
        getLayoutParams().width = size;
        getLayoutParams().height = size;
        invalidate();
        requestLayout();
    }

    public void setText(String txt) {
        text = txt;
        label.setText(txt);
    }

    /**
     * Unlike the constructor, this passes sz straight to TextView.setTextSize, without ScreenUtils
     * scaling.
     */
    public void setTextSize(float sz){
        textSize = sz;
        label.setTextSize(sz);
    }
}
