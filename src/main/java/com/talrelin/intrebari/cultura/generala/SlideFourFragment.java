/*
 * Inflates a fixed presentation slide and scales its single label. The label gets a font size from
 * 24 and a bottom margin from 20, both passed through ScreenUtils before use.
 */
package com.talrelin.intrebari.cultura.generala;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrelin.classes.ScreenUtils;

public final class SlideFourFragment extends Fragment {
    private View rootView;
    private TextView slideText;

    public SlideFourFragment() {}

    public static SlideFourFragment newInstance() {
        return new SlideFourFragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_presentation_four, container, false);

        slideText = rootView.findViewById(R.id.lblSlide4);
        float fontSize = ScreenUtils.toScaledPx(24, this.getContext());
        slideText.setTextSize(fontSize);
        int bottomMargin = ScreenUtils.toScaledPxInt(20, this.getContext());
        // Requires lblSlide4's parent to be a LinearLayout; any other parent type throws
        // ClassCastException.
        LinearLayout.LayoutParams textParams = ((LinearLayout.LayoutParams)slideText.getLayoutParams());
        // Only the bottom margin is given a value; left, top and right become 0, replacing
        // whatever margins the layout XML set.
        textParams.setMargins(0,0,0,bottomMargin);

        return rootView;
    }
}
