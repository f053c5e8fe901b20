/*
 * Builds a help button with two faces: a free face showing only the label, and a paid face showing
 * the label plus a coins image and text. The constructor reads the label and coins text from XML
 * attributes and sizes paddings, margins and text through ScreenUtils. It also connects both inner
 * buttons to one listener. setButtonFree, setEnabled and setUsed share the buttonFree, enabled and
 * used fields. The first two end by calling setUsed, so the used state decides the final
 * visibility and clickability, whichever setter runs last.
 */
package com.talrelin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrelin.classes.ScreenUtils;
import com.talrelin.intrebari.cultura.generala.AttrResources;
import com.talrelin.intrebari.cultura.generala.R;

public class HelpButtonNew extends RelativeLayout {

    /**
     * Picks the face setUsed shows while the button is unused and enabled. It stays false until
     * setButtonFree is called.
     */
    private boolean buttonFree = false;
    private String buttonText = "";
    private String imageText = "";
    /**
     * Follows setEnabled but is also cleared by setUsed. The click handlers test this field, not
     * isEnabled().
     */
    private boolean enabled = true;
    /**
     * Writing this field directly changes nothing on screen until the next setButtonFree,
     * setEnabled or setUsed call applies it.
     */
    public boolean used = false;

    private HelpButtonListener listener;


    private RelativeLayout freeContainer, notFreeContainer;
    private RelativeLayout leftSpacer, rightSpacer, helpFreeButton, firstContainer;
    private CustomSeparator separator;
    private TextView freeText;
    private RelativeLayout secondContainer, helpButton;
    private ImageView coinsImage;
    private TextView helpText, coinsText;


    public HelpButtonNew(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                AttrResources.AnswerButtonStyle.HelpButtonNew, 0, 0);
        // Attribute 0 gives the label for both faces and attribute 4 gives the coins text. A
        // missing attribute becomes an empty string. The array is recycled in finally even if a
        // read throws.
        try {
            buttonText = a.getString(0);
            if (buttonText == null) buttonText = "";
            imageText = a.getString(4);
            if (imageText == null) imageText = "";
        } finally {
            a.recycle();
        }

        // Inflating with this view as the root attaches the layout's views here. It must run
        // before the findViewById calls below, or they return null.
        inflate(getContext(), R.layout.cview_help_button, this);

        freeContainer = (RelativeLayout) findViewById(R.id.rlFree);
        int padding = ScreenUtils.toScaledPxInt(10f, getApplicationContext());
        freeContainer.setPadding(0, ScreenUtils.toScaledPxInt(10f,getApplicationContext()), padding, 0);
        helpFreeButton = (RelativeLayout) findViewById(R.id.btnHelpFree);
        padding = ScreenUtils.toScaledPxInt(1f, getApplicationContext());
        helpFreeButton.setPadding(padding, padding, padding, padding);
        leftSpacer = (RelativeLayout) findViewById(R.id.lyLeftSp);
        padding = ScreenUtils.toScaledPxInt(40f, getApplicationContext());
        leftSpacer.getLayoutParams().width = padding;
        separator = (CustomSeparator) findViewById(R.id.surfaceViewSp);
        separator.setPadding(0,ScreenUtils.toScaledPxInt(10f,getApplicationContext()),0, ScreenUtils.toScaledPxInt(10f,getApplicationContext()));
        rightSpacer = (RelativeLayout) findViewById(R.id.lyRightSp);
        padding = ScreenUtils.toScaledPxInt(16f, getApplicationContext());
        rightSpacer.getLayoutParams().width = padding;
        freeText = (TextView) findViewById(R.id.txtFreeButton);
        freeText.setTextSize(ScreenUtils.toScaledPx(20f, getApplicationContext()));

        notFreeContainer = (RelativeLayout) findViewById(R.id.rlNotFree);
        firstContainer = (RelativeLayout) findViewById(R.id.rl1);
        helpButton = (RelativeLayout) findViewById(R.id.btnHelp);
        int paddingRight = ScreenUtils.toScaledPxInt(10f, getApplicationContext());
        int paddingTop = ScreenUtils.toScaledPxInt(10f, getApplicationContext());
        // The margins go on whichever params class the inflated parent gave the inner button.
        ViewGroup.LayoutParams par = helpButton.getLayoutParams();
        if (par instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) par).setMargins(0, paddingTop, paddingRight, 0);
        } else if (par instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) par).setMargins(0, paddingTop, paddingRight, 0);
        } else if (par instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) par).setMargins(0, paddingTop, paddingRight, 0);
        } else if (par instanceof GridLayout.LayoutParams) {
            ((GridLayout.LayoutParams) par).setMargins(0, paddingTop, paddingRight, 0);
        } else {
            ((LinearLayout.LayoutParams) par).setMargins(0, paddingTop, paddingRight, 0);
        }

        helpText = (TextView) findViewById(R.id.txtBtnHelp);
        helpText.setTextSize(ScreenUtils.toScaledPx(20f, getApplicationContext()));
        secondContainer = (RelativeLayout) findViewById(R.id.rl2);
        coinsImage = (ImageView) findViewById(R.id.imgCoins);
        padding = ScreenUtils.toScaledPxInt(20f, getApplicationContext());
        coinsImage.getLayoutParams().width = padding;
        coinsImage.getLayoutParams().height = padding;

        coinsText = (TextView)findViewById(R.id.txtCoins);

        separator.setTextSize(ScreenUtils.toScaledDensityPx(20f, getApplicationContext()));




        helpText.setText(buttonText);
        freeText.setText(buttonText);
        coinsText.setText(imageText);






        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click is dropped while no listener is set or while enabled is false. That
                // includes every state after setUsed(true).
                if (listener != null) {
                    if (enabled) {
                        listener.onHelpButtonClick(HelpButtonNew.this);
                    }
                }
            }
        });


        helpFreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (enabled) {
                        listener.onHelpButtonClick(HelpButtonNew.this);
                    }
                }
            }
        });


    }

    /**
     * Returns the view's own context, not the application context.
     */
    private Context getApplicationContext(){
        return getContext();
    }

    public String getButtonText() {
        return buttonText;
    }

    /**
     * This visibility lasts only for an unused, enabled button, because the trailing setUsed call
     * overwrites it otherwise. For example, setButtonFree(true) after setUsed(true) still leaves
     * the paid face showing with its coins hidden.
     */
    public void setButtonFree(boolean free) {
        buttonFree = free;
        if (buttonFree) {
            notFreeContainer.setVisibility(View.INVISIBLE);
            freeContainer.setVisibility(View.VISIBLE);
        } else {
            freeContainer.setVisibility(View.INVISIBLE);
            notFreeContainer.setVisibility(View.VISIBLE);
        }
        setUsed(used);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enabled = enabled;
        helpButton.setEnabled(enabled);
        helpFreeButton.setEnabled(enabled);
        setUsed(used);
    }

    public void setHelpButtonListener(HelpButtonListener listener) {
        this.listener = listener;
    }

    public void setImageText(String text) {
        imageText = text;
        coinsText.setText(imageText);
    }

    /**
     * When the button is unused and its view is enabled, the face matching buttonFree is shown and
     * both inner buttons take clicks. In every other case the paid face shows with its coins
     * hidden and both inner buttons are disabled. For example, setEnabled(false) on a free button
     * lands in that branch and shows the paid face.
     */
    public void setUsed(boolean used) {
        if (!used)
            getId();
        this.used = used;
        // isEnabled() keeps the last setEnabled value, which the else branch does not clear.
        if (!used && isEnabled()) {
            enabled = true;
            helpButton.setEnabled(true);
            helpFreeButton.setEnabled(true);
            // Only the paid branch makes the coins views visible again; the free branch leaves
            // them as they were.
            if (buttonFree) {
                freeContainer.setVisibility(View.VISIBLE);
                notFreeContainer.setVisibility(View.INVISIBLE);
            } else {
                freeContainer.setVisibility(View.INVISIBLE);
                notFreeContainer.setVisibility(View.VISIBLE);

                coinsImage.setVisibility(View.VISIBLE);
                coinsText.setVisibility(View.VISIBLE);

            }
        } else {

            freeContainer.setVisibility(View.INVISIBLE);
            notFreeContainer.setVisibility(View.VISIBLE);

            coinsImage.setVisibility(View.INVISIBLE);
            coinsText.setVisibility(View.INVISIBLE);

            enabled = false;
            helpButton.setEnabled(false);
            helpFreeButton.setEnabled(false);
        }
    }

    /**
     * The argument is the clicked HelpButtonNew, so one listener can serve several buttons.
     */
    public interface HelpButtonListener {
        public void onHelpButtonClick(HelpButtonNew helpButton);
    }
}
