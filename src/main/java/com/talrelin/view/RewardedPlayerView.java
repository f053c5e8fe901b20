/*
 * Builds a player row with a round avatar and a name from an inflated layout. The constructor
 * inflates the layout into this view, looks up the row container, avatar and name views once, then
 * sizes and spaces them with values from ScreenUtils. setImageUrl and setUserName fill the avatar
 * and name later, and both work on the views the constructor stored.
 */
package com.talrelin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.intrebari.cultura.generala.R;

public final class RewardedPlayerView extends RelativeLayout {
    private RoundedImageView avatarImage;
    private LinearLayout rewardedLayout;
    private TextView nameText;

    public RewardedPlayerView(Context context) {
        super(context);

        // Inflating with this view as the root adds the layout's children to this view, so the
        // findViewById lookups below must come after this call.
        inflate(getContext(), R.layout.cview_rewarded_players, this);
        rewardedLayout = findViewById(R.id.lyRewardedR1);
        // Gives the row a top and bottom margin of 10 and a left margin of 0, each passed through
        // ScreenUtils; applyMargins always sets the right margin to 0.
        applyMargins(rewardedLayout, 0, ScreenUtils.toScaledPxInt(10, getApplicationContext()), ScreenUtils.toScaledPxInt(10, getApplicationContext()));

        avatarImage = findViewById(R.id.imgPlayerR1);
        int avatarSizePx = ScreenUtils.toScaledPxInt(30, getApplicationContext());
        // Changes the existing layout params in place, so the avatar ends up square with the same
        // scaled width and height.
        avatarImage.getLayoutParams().width = avatarSizePx;
        avatarImage.getLayoutParams().height = avatarSizePx;

        nameText = findViewById(R.id.txtPlayerNameR1);
        // TextView.setTextSize with a bare float reads the value as sp.
        nameText.setTextSize(ScreenUtils.toScaledPx(22, getApplicationContext()));
        applyMargins(nameText, ScreenUtils.toScaledPxInt(10, getApplicationContext()), 0, 0);
    }

    /**
     * Sets margins to target view considering the point of view's parent class.
     * !!! Not taking into account already configured margins!
     */
    private static void applyMargins(View targetView, int leftMargin, int topMargin, int bottomMargin) {
        ViewGroup.LayoutParams parentViewLayoutParam = targetView.getLayoutParams();
        // The margin is set according to the concrete LayoutParams type, which depends on the
        // target's parent layout.
        if (parentViewLayoutParam instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) parentViewLayoutParam).setMargins(leftMargin, topMargin, 0, bottomMargin);
        } else if (parentViewLayoutParam instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) parentViewLayoutParam).setMargins(leftMargin, topMargin, 0, bottomMargin);
        } else if (parentViewLayoutParam instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) parentViewLayoutParam).setMargins(leftMargin, topMargin, 0, bottomMargin);
        } else if (parentViewLayoutParam instanceof GridLayout.LayoutParams) {
            ((GridLayout.LayoutParams) parentViewLayoutParam).setMargins(leftMargin, topMargin, 0, bottomMargin);
        } else {
            ((LinearLayout.LayoutParams) parentViewLayoutParam).setMargins(leftMargin, topMargin, 0, bottomMargin);
        }
    }

    private Context getApplicationContext() {
        return getContext();
    }

    public final void setImageUrl(String url) {
        RequestCreator request = Picasso.with(getContext()).load(url);
        // fit waits until the avatar has been measured and resizes the image to its bounds;
        // centerCrop then fills those bounds.
        request.fit();
        // img_avatar is used both as the placeholder and as the error image, so the avatar stays
        // filled while loading and after a failed load.
        request.centerCrop().error(R.drawable.img_avatar).placeholder(R.drawable.img_avatar).into(avatarImage);
    }

    public final void setUserName(String name) {
        nameText.setText(name);
    }
}
