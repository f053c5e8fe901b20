/*
 * Inflates a slide holding a title, a container of five rank labels and five star images, and a
 * large and a small text, and sizes each through ScreenUtils. Rank labels get a font from 20 and
 * margins from 3 on all sides, stars get margins from 2, and the big text gets a font from 150
 * with a negative top margin. The small text gets a font from 18. The casts assume the title sits
 * in a LinearLayout, while the rank labels, stars and big text sit in RelativeLayouts; any other
 * parent throws ClassCastException.
 */
package com.talrelin.intrebari.cultura.generala;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrelin.classes.ScreenUtils;

public final class SlideTwoFragment extends Fragment {
    private View rootView;
    private TextView slideText;

    /**
     * Container of the rank labels and stars; only its vertical padding is changed here.
     */
    private RelativeLayout starsLayout;

    private TextView rankText0;
    private TextView rankText1;
    private TextView rankText2;
    private TextView rankText3;
    private TextView rankText4;

    private ImageView starImage0;
    private ImageView starImage1;
    private ImageView starImage2;
    private ImageView starImage3;
    private ImageView starImage4;

    private TextView bigText;
    private TextView smallText;

    public SlideTwoFragment() {}

    public static SlideTwoFragment newInstance() {
        return new SlideTwoFragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_presentation_two, container, false);

        slideText = rootView.findViewById(R.id.lblSlide2);
        float fontSize = ScreenUtils.toScaledPx(24, this.getContext());
        slideText.setTextSize(fontSize);
        int bottomMargin = ScreenUtils.toScaledPxInt(20, this.getContext());
        LinearLayout.LayoutParams textParams = ((LinearLayout.LayoutParams)slideText.getLayoutParams());
        // Only the bottom margin is set to a value; the other three sides become 0.
        textParams.setMargins(0,0,0,bottomMargin);

        this.starsLayout = rootView.findViewById(R.id.lyStarsContainer);
        int top = ScreenUtils.toScaledPxInt(5, this.getContext());
        int bottom = ScreenUtils.toScaledPxInt(5, this.getContext());
        // Top and bottom padding from 5, while left and right padding are set to 0, overriding any
        // padding from XML.
        this.starsLayout.setPadding(0, top, 0, bottom);

        // fontSize and marginRank are computed once and shared by all five rank labels below.
        fontSize = ScreenUtils.toScaledPx(20, this.getContext());
        int marginRank = ScreenUtils.toScaledPxInt(3, this.getContext());

        this.rankText0 = rootView.findViewById(R.id.txtRank0);
        this.rankText0.setTextSize(fontSize);
        // Each label's params object is changed in place; the reused local variable only points at
        // the next label's params.
        RelativeLayout.LayoutParams rankTextParams = ((RelativeLayout.LayoutParams)this.rankText0.getLayoutParams());
        rankTextParams.setMargins(marginRank,marginRank,marginRank,marginRank);
        this.rankText1 = rootView.findViewById(R.id.txtRank1);
        this.rankText1.setTextSize(fontSize);
        rankTextParams = ((RelativeLayout.LayoutParams)this.rankText1.getLayoutParams());
        rankTextParams.setMargins(marginRank,marginRank,marginRank,marginRank);
        this.rankText2 = rootView.findViewById(R.id.txtRank2);
        this.rankText2.setTextSize(fontSize);
        rankTextParams = ((RelativeLayout.LayoutParams)this.rankText2.getLayoutParams());
        rankTextParams.setMargins(marginRank,marginRank,marginRank,marginRank);
        this.rankText3 = rootView.findViewById(R.id.txtRank3);
        this.rankText3.setTextSize(fontSize);
        rankTextParams = ((RelativeLayout.LayoutParams)this.rankText3.getLayoutParams());
        rankTextParams.setMargins(marginRank,marginRank,marginRank,marginRank);
        this.rankText4 = rootView.findViewById(R.id.txtRank4);
        this.rankText4.setTextSize(fontSize);
        rankTextParams = ((RelativeLayout.LayoutParams)this.rankText4.getLayoutParams());
        rankTextParams.setMargins(marginRank,marginRank,marginRank,marginRank);


        // Stars get margins only and are not resized here, so their size stays as inflated.
        int marginStar = ScreenUtils.toScaledPxInt(2, this.getContext());

        this.starImage0 = rootView.findViewById(R.id.imgStar0);
        RelativeLayout.LayoutParams starParams = ((RelativeLayout.LayoutParams)this.starImage0.getLayoutParams());
        starParams.setMargins(marginStar,marginStar,marginStar,marginStar);

        this.starImage1 = rootView.findViewById(R.id.imgStar1);
        starParams = ((RelativeLayout.LayoutParams)this.starImage1.getLayoutParams());
        starParams.setMargins(marginStar,marginStar,marginStar,marginStar);

        this.starImage2 = rootView.findViewById(R.id.imgStar2);
        starParams = ((RelativeLayout.LayoutParams)this.starImage2.getLayoutParams());
        starParams.setMargins(marginStar,marginStar,marginStar,marginStar);

        this.starImage3 = rootView.findViewById(R.id.imgStar3);
        starParams = ((RelativeLayout.LayoutParams)this.starImage3.getLayoutParams());
        starParams.setMargins(marginStar,marginStar,marginStar,marginStar);

        this.starImage4 = rootView.findViewById(R.id.imgStar4);
        starParams = ((RelativeLayout.LayoutParams)this.starImage4.getLayoutParams());
        starParams.setMargins(marginStar,marginStar,marginStar,marginStar);

        this.bigText = rootView.findViewById(R.id.txtSlide4A);
        float fontSizeBig = ScreenUtils.toScaledPx(150, this.getContext());
        this.bigText.setTextSize(fontSizeBig);
        int rightMargin = ScreenUtils.toScaledPxInt(10, this.getContext());
        // Negated after scaling. Example: if toScaledPxInt(15) returns 30, topMargin is -30, which
        // pulls the big text 30 px up into the space above it.
        int topMargin = -ScreenUtils.toScaledPxInt(15, this.getContext());
        RelativeLayout.LayoutParams bigTextParams = ((RelativeLayout.LayoutParams)this.bigText.getLayoutParams());
        // Top and right margins are set, while left and bottom are zeroed.
        bigTextParams.setMargins(0, topMargin, rightMargin, 0);

        this.smallText = rootView.findViewById(R.id.txtSlide4B);
        float fontSizeSmall = ScreenUtils.toScaledPx(18, this.getContext());
        this.smallText.setTextSize(fontSizeSmall);

        // Applied after sizing; changing the typeface leaves the text size set above unchanged.
        this.bigText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        return rootView;
    }
}
