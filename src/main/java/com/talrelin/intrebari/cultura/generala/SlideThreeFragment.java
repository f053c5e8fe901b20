/*
 * Inflates a slide with a title and four help rows, each a RelativeLayout holding an image and an
 * explaining text, and resizes everything through ScreenUtils. Every row is treated alike: the
 * image width comes from 80 and its height from 40, and the text gets a font from 18 and a left
 * margin from 10. Rows two to four also get a top margin from 20 on their layout, spacing them
 * from the row above. All margins go through applyMargins, which chooses the margin setter
 * matching the view's layout params type.
 */
package com.talrelin.intrebari.cultura.generala;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrelin.classes.ScreenUtils;

public final class SlideThreeFragment extends Fragment {
    private View rootView;
    private TextView slideText;

    /**
     * References to the four help rows' layouts, images and texts; they are assigned and read only
     * inside onCreateView.
     */
    private RelativeLayout helpLayout1;
    private ImageView helpImage1;
    private TextView helpText1;

    private RelativeLayout helpLayout2;
    private ImageView helpImage2;
    private TextView helpText2;

    private RelativeLayout helpLayout3;
    private ImageView helpImage3;
    private TextView helpText3;

    private RelativeLayout helpLayout4;
    private ImageView helpImage4;
    private TextView helpText4;
    public SlideThreeFragment() {}

    public static SlideThreeFragment newInstance() {
        return new SlideThreeFragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_presentation_three, container, false);

        slideText = rootView.findViewById(R.id.lblSlide3);
        float fontSize = ScreenUtils.toScaledPx(24, this.getContext());
        slideText.setTextSize(fontSize);

        this.helpLayout1 = rootView.findViewById(R.id.lyHelp1);

        this.helpImage1 = rootView.findViewById(R.id.imgHelp1);
        // Width and height are written straight into the image's existing LayoutParams, which
        // takes effect because the returned view has not been laid out yet.
        int imageSize = ScreenUtils.toScaledPxInt(80, this.getContext());
        this.helpImage1.getLayoutParams().width = imageSize;

        imageSize = ScreenUtils.toScaledPxInt(40, this.getContext());
        this.helpImage1.getLayoutParams().height = imageSize;

        this.helpText1 = rootView.findViewById(R.id.txtHelp1Explained);
        fontSize = ScreenUtils.toScaledPx(18, this.getContext());
        this.helpText1.setTextSize(fontSize);
        int margin = ScreenUtils.toScaledPxInt(10, this.getContext());
        // Left margin 10 and top 0; applyMargins also sets right and bottom to 0.
        applyMargins(this.helpText1,margin,0);


        this.helpLayout2 = rootView.findViewById(R.id.lyHelp2);
        // Rows two to four get top 20 and left 0; the first row's layout is never passed to
        // applyMargins, so it keeps its XML margins.
        margin = ScreenUtils.toScaledPxInt(20, this.getContext());
        applyMargins(this.helpLayout2,0,margin);

        this.helpImage2 = rootView.findViewById(R.id.imgHelp2);
        imageSize = ScreenUtils.toScaledPxInt(80, this.getContext());
        this.helpImage2.getLayoutParams().width = imageSize;

        imageSize = ScreenUtils.toScaledPxInt(40, this.getContext());
        this.helpImage2.getLayoutParams().height = imageSize;

        this.helpText2 = rootView.findViewById(R.id.txtHelp2Explained);
        fontSize = ScreenUtils.toScaledPx(18, this.getContext());
        this.helpText2.setTextSize(fontSize);

        margin = ScreenUtils.toScaledPxInt(10, this.getContext());
        applyMargins(this.helpText2,margin,0);


        this.helpLayout3 = rootView.findViewById(R.id.lyHelp3);
        margin = ScreenUtils.toScaledPxInt(20, this.getContext());
        applyMargins(this.helpLayout3,0,margin);

        this.helpImage3 = rootView.findViewById(R.id.imgHelp3);
        imageSize = ScreenUtils.toScaledPxInt(80, this.getContext());
        this.helpImage3.getLayoutParams().width = imageSize;
        imageSize = ScreenUtils.toScaledPxInt(40, this.getContext());
        this.helpImage3.getLayoutParams().height = imageSize;

        this.helpText3 = rootView.findViewById(R.id.txtHelp3Explained);
        fontSize = ScreenUtils.toScaledPx(18, this.getContext());
        this.helpText3.setTextSize(fontSize);

        margin = ScreenUtils.toScaledPxInt(10, this.getContext());
        applyMargins(this.helpText3,margin,0);

        this.helpLayout4 = rootView.findViewById(R.id.lyHelp4);
        margin = ScreenUtils.toScaledPxInt(20, this.getContext());
        applyMargins(this.helpLayout4,0,margin);

        this.helpImage4 = rootView.findViewById(R.id.imgHelp4);
        imageSize = ScreenUtils.toScaledPxInt(80, this.getContext());
        this.helpImage4.getLayoutParams().width = imageSize;

        imageSize = ScreenUtils.toScaledPxInt(40, this.getContext());
        this.helpImage4.getLayoutParams().height = imageSize;

        this.helpText4 = rootView.findViewById(R.id.txtHelp4Explained);
        fontSize = ScreenUtils.toScaledPx(18, this.getContext());
        this.helpText4.setTextSize(fontSize);

        margin = ScreenUtils.toScaledPxInt(10, this.getContext());
        applyMargins(this.helpText4,margin,0);


        return rootView;
    }

    /**
     * Sets the left and top margins and zeroes the right and bottom ones, casting by params type.
     * RelativeLayout, FrameLayout and GridLayout params each take their own branch and return
     * early. Example: a view inside a RelativeLayout with leftMargin 10 and topMargin 0 ends with
     * margins (10, 0, 0, 0).
     */
    private static void applyMargins(View view, int leftMargin, int topMargin) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // LinearLayout params skip these checks and reach the final cast directly. Params of any
        // unlisted type also reach that cast and throw ClassCastException there.
        if (!(layoutParams instanceof LinearLayout.LayoutParams)) {
            if(layoutParams instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) layoutParams).setMargins(leftMargin, topMargin, 0, 0);
                return;
            }
            if(layoutParams instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) layoutParams).setMargins(leftMargin, topMargin, 0, 0);
                return;
            }
            if(layoutParams instanceof GridLayout.LayoutParams) {
                ((GridLayout.LayoutParams) layoutParams).setMargins(leftMargin, topMargin, 0, 0);
                return;
            }
        }
        // Any other layout params type is treated as LinearLayout params
        ((LinearLayout.LayoutParams) layoutParams).setMargins(leftMargin, topMargin, 0, 0);
    }
}
