/*
 * Builds list rows that set the signed-in user, on the left, against another player taken from a
 * history entry, on the right. getView inflates, sizes and spaces a row only when no recycled view
 * is given, stores the children it later fills in a UserViewHolder tag, and fills both halves on
 * every call. Each half turns a rank code, a tier letter followed by a number, into five star
 * images through the same letter-to-tier switch and per-tier loop. findView reads the rootView
 * field, so getView must assign rootView before any lookup, and the user's data comes from the
 * Globals singleton on each call.
 */
package com.talrelin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.talrelin.classes.Globals;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.intrebari.cultura.generala.R;
import com.talrelin.view.RoundedImageView;

import java.util.List;

public final class UserHistoryAdapter extends BaseAdapter {
    /**
     * Held by reference from the EntryList passed to the constructor. getHistoryItem casts every
     * element it returns to UserHistoryEntry, so the list must hold only that type.
     */
    public List<Globals.HistoryEntry> items;

    /**
     * Keeps the sixteen children that getView writes on every call. The two halves' layouts and
     * star containers only receive margins at inflation, so they are not kept. The holder is
     * stored as the row's tag for reuse.
     */
    final class UserViewHolder {
        RoundedImageView leftUserImage;
        TextView leftUserName;
        ImageView leftStar0;
        ImageView leftStar1;
        ImageView leftStar2;
        ImageView leftStar3;
        ImageView leftStar4;
        ImageView leftFollowing;
        TextView leftScore;
        RoundedImageView rightUserImage;
        TextView rightUserName;
        ImageView rightStar0;
        ImageView rightStar1;
        ImageView rightStar2;
        ImageView rightStar3;
        ImageView rightStar4;

        private UserViewHolder() {
        }
    }

    public UserHistoryAdapter(Context context, Globals.EntryList entries) {
        this.context = context;
        this.items = entries.entries;
    }

    // Falls back to LinearLayout params when no other known type matches.
    private static void setMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof android.widget.LinearLayout.LayoutParams) {
            ((android.widget.LinearLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        } else if (params instanceof android.widget.RelativeLayout.LayoutParams) {
            ((android.widget.RelativeLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        } else if (params instanceof android.widget.FrameLayout.LayoutParams) {
            ((android.widget.FrameLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        } else if (params instanceof android.widget.GridLayout.LayoutParams) {
            ((android.widget.GridLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        } else {
            ((android.widget.LinearLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        }
    }

    /**
     * The fields from here down are scratch references to the children of the most recently
     * inflated row, overwritten at each inflation; once a row's holder is built, only the holder's
     * copies are used for that row.
     */
    private Context context;
    private RelativeLayout leftLayout;
    private RoundedImageView leftUserImage;
    private TextView leftUserName;
    private LinearLayout leftStarsContainer;
    private ImageView leftStar0;
    private ImageView leftStar1;
    private ImageView leftStar2;
    private ImageView leftStar3;
    private ImageView leftStar4;
    private TextView leftScore;
    private ImageView leftFollowing;
    private RelativeLayout rightLayout;
    private RoundedImageView rightUserImage;
    private TextView rightUserName;
    private LinearLayout rightStarsContainer;
    private ImageView rightStar0;
    private ImageView rightStar1;
    private ImageView rightStar2;
    private ImageView rightStar3;
    private ImageView rightStar4;

    /**
     * Searches only rootView, so it works only after getView has set rootView to the new row.
     */
    private View findView(int id) {
        return this.rootView.findViewById(id);
    }

    /**
     * Returns null for indexes outside 0..size-1, such as -1 or size, and otherwise casts the
     * stored entry to UserHistoryEntry.
     */
    public final Globals.UserHistoryEntry getHistoryItem(int index) {
        if (index < 0 || index >= this.items.size()) {
            return null;
        }
        return (Globals.UserHistoryEntry) this.items.get(index);
    }

    @Override
    public final int getCount() {
        // A null list counts as empty, giving 0 rows.
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public final Object getItem(int position) {
        return getHistoryItem(position);
    }

    @Override
    public final long getItemId(int position) {
        // The id is the position itself, or -1 when the position is outside 0..getCount()-1.
        return (position < 0 || position >= getCount()) ? -1 : (long) position;
    }

    private View rootView;

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        UserViewHolder userViewHolder;
        // A non-null convertView is a row returned earlier, and it is reused without inflating or
        // resizing.
        this.rootView = convertView;
        if (this.rootView == null) {
            // Passing parent with false gives the root layout params from the parent while leaving
            // attachment to the calling list.
            this.rootView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.adp_history_type2, parent, false);
            this.leftLayout = (RelativeLayout) findView(R.id.lyLeft);
            int top = ScreenUtils.toScaledPxInt(10.0f, this.context);
            int bottom = ScreenUtils.toScaledPxInt(10.0f, this.context);
            // Both halves get the same vertical margins, the ScreenUtils result for 10 at top and
            // bottom; the sizes and margins below are likewise ScreenUtils results for the numbers
            // given.
            setMargins(this.leftLayout, 0, top, 0, bottom);
            this.leftUserImage = (RoundedImageView) findView(R.id.imgUser);
            // Avatars become squares with the result for 50 as their side; the follow icon uses 20
            // and every star uses 16.
            int size = ScreenUtils.toScaledPxInt(50.0f, this.context);
            this.leftUserImage.getLayoutParams().width = size;
            this.leftUserImage.getLayoutParams().height = size;
            int left = ScreenUtils.toScaledPxInt(10.0f, this.context);
            setMargins(this.leftUserImage, left, 0, 0, 0);
            this.leftUserName = (TextView) findView(R.id.txtUserName);
            // setTextSize reads a plain float as scaled pixels, so the ScreenUtils value is taken
            // in that unit.
            this.leftUserName.setTextSize(ScreenUtils.toScaledPx(16.0f, this.context));
            left = ScreenUtils.toScaledPxInt(5.0f, this.context);
            int right = ScreenUtils.toScaledPxInt(5.0f, this.context);
            top = ScreenUtils.toScaledPxInt(10.0f, this.context);
            bottom = ScreenUtils.toScaledPxInt(5.0f, this.context);
            setMargins(this.leftUserName, left, top, right, bottom);
            this.leftStarsContainer = (LinearLayout) findView(R.id.lyUStarsContainer);
            bottom = ScreenUtils.toScaledPxInt(10.0f, this.context);
            setMargins(this.leftStarsContainer, 0, 0, 0, bottom);
            this.leftStar0 = (ImageView) findView(R.id.imgUStar0);
            size = ScreenUtils.toScaledPxInt(16.0f, this.context);
            this.leftStar0.getLayoutParams().width = size;
            this.leftStar0.getLayoutParams().height = size;
            this.leftStar1 = (ImageView) findView(R.id.imgUStar1);
            size = ScreenUtils.toScaledPxInt(16.0f, this.context);
            this.leftStar1.getLayoutParams().width = size;
            this.leftStar1.getLayoutParams().height = size;
            this.leftStar2 = (ImageView) findView(R.id.imgUStar2);
            size = ScreenUtils.toScaledPxInt(16.0f, this.context);
            this.leftStar2.getLayoutParams().width = size;
            this.leftStar2.getLayoutParams().height = size;
            this.leftStar3 = (ImageView) findView(R.id.imgUStar3);
            size = ScreenUtils.toScaledPxInt(16.0f, this.context);
            this.leftStar3.getLayoutParams().width = size;
            this.leftStar3.getLayoutParams().height = size;
            this.leftStar4 = (ImageView) findView(R.id.imgUStar4);
            size = ScreenUtils.toScaledPxInt(16.0f, this.context);
            this.leftStar4.getLayoutParams().width = size;
            this.leftStar4.getLayoutParams().height = size;
            this.leftScore = (TextView) findView(R.id.txtScore);
            this.leftScore.setTextSize(ScreenUtils.toScaledPx(25.0f, this.context));
            right = ScreenUtils.toScaledPxInt(5.0f, this.context);
            top = ScreenUtils.toScaledPxInt(10.0f, this.context);
            setMargins(this.leftScore, 0, top, right, 0);
            this.leftFollowing = (ImageView) findView(R.id.imgFollowing);
            size = ScreenUtils.toScaledPxInt(20.0f, this.context);
            this.leftFollowing.getLayoutParams().width = size;
            this.leftFollowing.getLayoutParams().height = size;
            top = ScreenUtils.toScaledPxInt(10.0f, this.context);
            bottom = ScreenUtils.toScaledPxInt(5.0f, this.context);
            setMargins(this.leftFollowing, 0, top, 0, bottom);
            this.rightLayout = (RelativeLayout) findView(R.id.lyRight);
            top = ScreenUtils.toScaledPxInt(10.0f, this.context);
            bottom = ScreenUtils.toScaledPxInt(10.0f, this.context);
            setMargins(this.rightLayout, 0, top, 0, bottom);
            this.rightUserImage = (RoundedImageView) findView(R.id.imgUserR);
            size = ScreenUtils.toScaledPxInt(50.0f, this.context);
            this.rightUserImage.getLayoutParams().width = size;
            this.rightUserImage.getLayoutParams().height = size;
            left = ScreenUtils.toScaledPxInt(10.0f, this.context);
            setMargins(this.rightUserImage, left, 0, 0, 0);
            this.rightUserName = (TextView) findView(R.id.txtUserNameR);
            this.rightUserName.setTextSize(ScreenUtils.toScaledPx(16.0f, this.context));
            left = ScreenUtils.toScaledPxInt(5.0f, this.context);
            right = ScreenUtils.toScaledPxInt(5.0f, this.context);
            top = ScreenUtils.toScaledPxInt(10.0f, this.context);
            bottom = ScreenUtils.toScaledPxInt(5.0f, this.context);
            setMargins(this.rightUserName, left, top, right, bottom);
            this.rightStarsContainer = (LinearLayout) findView(R.id.lyUStarsContainerR);
            bottom = ScreenUtils.toScaledPxInt(10.0f, this.context);
            setMargins(this.rightStarsContainer, 0, 0, 0, bottom);
            // The right stars are looked up from 4 down to 0. Each goes to its own numbered field,
            // so the lookup order does not change which slot is which.
            this.rightStar4 = (ImageView) findView(R.id.imgUStar4R);
            size = ScreenUtils.toScaledPxInt(16.0f, this.context);
            this.rightStar4.getLayoutParams().width = size;
            this.rightStar4.getLayoutParams().height = size;
            this.rightStar3 = (ImageView) findView(R.id.imgUStar3R);
            size = ScreenUtils.toScaledPxInt(16.0f, this.context);
            this.rightStar3.getLayoutParams().width = size;
            this.rightStar3.getLayoutParams().height = size;
            this.rightStar2 = (ImageView) findView(R.id.imgUStar2R);
            size = ScreenUtils.toScaledPxInt(16.0f, this.context);
            this.rightStar2.getLayoutParams().width = size;
            this.rightStar2.getLayoutParams().height = size;
            this.rightStar1 = (ImageView) findView(R.id.imgUStar1R);
            size = ScreenUtils.toScaledPxInt(16.0f, this.context);
            this.rightStar1.getLayoutParams().width = size;
            this.rightStar1.getLayoutParams().height = size;
            this.rightStar0 = (ImageView) findView(R.id.imgUStar0R);
            size = ScreenUtils.toScaledPxInt(16.0f, this.context);
            this.rightStar0.getLayoutParams().width = size;
            this.rightStar0.getLayoutParams().height = size;
            userViewHolder = new UserViewHolder();
            userViewHolder.leftUserImage = this.leftUserImage;
            userViewHolder.leftUserName = this.leftUserName;
            userViewHolder.leftStar0 = this.leftStar0;
            userViewHolder.leftStar1 = this.leftStar1;
            userViewHolder.leftStar2 = this.leftStar2;
            userViewHolder.leftStar3 = this.leftStar3;
            userViewHolder.leftStar4 = this.leftStar4;
            userViewHolder.leftScore =this.leftScore;
            userViewHolder.leftFollowing = this.leftFollowing;
            userViewHolder.rightUserImage = this.rightUserImage;
            userViewHolder.rightUserName = this.rightUserName;
            userViewHolder.rightStar0 = this.rightStar0;
            userViewHolder.rightStar1 = this.rightStar1;
            userViewHolder.rightStar2 = this.rightStar2;
            userViewHolder.rightStar3 = this.rightStar3;
            userViewHolder.rightStar4 = this.rightStar4;
            // The tag lets a later getView that receives this row as convertView cast the holder
            // back.
            this.rootView.setTag(userViewHolder);
        } else {
            userViewHolder = (UserViewHolder) this.rootView.getTag();
        }
        Globals.UserHistoryEntry historyItem = getHistoryItem(position);
        // The right avatar comes from the address Globals.getAvatarUrl builds for the entry's
        // playerId. fit and centerCrop size it to the view once measured, and the default avatar
        // shows while loading and on failure. Picasso cancels the view's earlier request, so a
        // recycled row does not keep the old picture.
        RequestCreator req = Picasso.with(this.context).load(Globals.getAvatarUrl(historyItem.playerId));
        req.fit();
        req.centerCrop().error(R.drawable.img_avatar).placeholder(R.drawable.img_avatar).into(userViewHolder.rightUserImage);
        userViewHolder.rightUserName.setText(historyItem.name);
        // The score in the left half is taken from the history entry.
        userViewHolder.leftScore.setText(historyItem.score);
        // Entries whose playerId starts with bot hide the follow icon with INVISIBLE, which keeps
        // its space in the layout. Other entries show a following icon or a plus icon according to
        // the entry's following flag. Both branches set visibility because a recycled row may
        // carry the previous entry's state.
        if (historyItem.playerId.startsWith("bot")) {
            userViewHolder.leftFollowing.setVisibility(View.INVISIBLE);
        } else {
            userViewHolder.leftFollowing.setVisibility(View.VISIBLE);
            if (historyItem.following) {
                userViewHolder.leftFollowing.setImageResource(R.drawable.img_following_50);
            } else {
                userViewHolder.leftFollowing.setImageResource(R.drawable.img_plus_50);
            }
        }
        // Slots are in index order, so the loops below fill slot 0 first, whatever order the views
        // were looked up in.
        ImageView[] rightStars = new ImageView[]{userViewHolder.rightStar0, userViewHolder.rightStar1, userViewHolder.rightStar2, userViewHolder.rightStar3, userViewHolder.rightStar4};
        // Rank code: a tier letter followed by the star count.
        int starCount = Integer.parseInt(historyItem.starRank.substring(1));
        // The count is everything after the first character, so starRank C3 gives 3 and A12 gives
        // 12, which then fills all five slots. An empty rank makes substring throw
        // StringIndexOutOfBoundsException, and a non-numeric rest makes parseInt throw
        // NumberFormatException; both happen before any star is touched.
        String starType = historyItem.starRank.substring(0, 1);
        int tier;
        // Matching the hash first and confirming with equals maps N to tier 0, C to 1, A to 2, E
        // to 3 and G to 4. Any other first character gets -1, a lowercase letter included, and so
        // does a string that only shares a listed letter's hash.
        switch (starType.hashCode()) {
            case 65:
                if (starType.equals("A")) {
                    tier = 2;
                    break;
                }
                tier = -1;
                break;
            case 67:
                if (starType.equals("C")) {
                    tier = 1;
                    break;
                }
                tier = -1;
                break;
            case 69:
                if (starType.equals("E")) {
                    tier = 3;
                    break;
                }
                tier = -1;
                break;
            case 71:
                if (starType.equals("G")) {
                    tier = 4;
                    break;
                }
                tier = -1;
                break;
            case 78:
                if (starType.equals("N")) {
                    tier = 0;
                    break;
                }
                tier = -1;
                break;
            default:
                tier = -1;
                break;
        }
        int i;
        // Each tier has its own star drawable. Slots below starCount show that drawable and turn
        // VISIBLE; the rest get the empty drawable and turn INVISIBLE, keeping their space. For
        // C3, slots 0 to 2 show the C star and slots 3 and 4 are hidden, while a count of 0 or
        // less hides all five. Tier -1 leaves the stars as the recycled row last set them.
        switch (tier) {
            case 0:
                for (i = 0; i < 5; i++) {
                    if (i < starCount) {
                        rightStars[i].setImageResource(R.drawable.img_star_n_50);
                        rightStars[i].setVisibility(View.VISIBLE);
                    } else {
                        rightStars[i].setImageResource(R.drawable.img_star_no_50);
                        rightStars[i].setVisibility(View.INVISIBLE);
                    }
                }
                // Only the N tier has this step. With a count of 0 the loop hid every slot, so
                // slot 0 is shown again with the empty drawable, leaving one outline instead of a
                // blank row; N0 therefore shows one empty star while C0 shows none.
                if (starCount == 0) {
                    rightStars[0].setImageResource(R.drawable.img_star_no_50);
                    rightStars[0].setVisibility(View.VISIBLE);
                    break;
                }
                break;
            case 1:
                for (i = 0; i < 5; i++) {
                    if (i < starCount) {
                        rightStars[i].setImageResource(R.drawable.img_star_c_50);
                        rightStars[i].setVisibility(View.VISIBLE);
                    } else {
                        rightStars[i].setImageResource(R.drawable.img_star_no_50);
                        rightStars[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case 2:
                for (i = 0; i < 5; i++) {
                    if (i < starCount) {
                        rightStars[i].setImageResource(R.drawable.img_star_a_50);
                        rightStars[i].setVisibility(View.VISIBLE);
                    } else {
                        rightStars[i].setImageResource(R.drawable.img_star_no_50);
                        rightStars[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case 3:
                for (i = 0; i < 5; i++) {
                    if (i < starCount) {
                        rightStars[i].setImageResource(R.drawable.img_star_e_50);
                        rightStars[i].setVisibility(View.VISIBLE);
                    } else {
                        rightStars[i].setImageResource(R.drawable.img_star_no_50);
                        rightStars[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case 4:
                for (i = 0; i < 5; i++) {
                    if (i < starCount) {
                        rightStars[i].setImageResource(R.drawable.img_star_g_50);
                        rightStars[i].setVisibility(View.VISIBLE);
                    } else {
                        rightStars[i].setImageResource(R.drawable.img_star_no_50);
                        rightStars[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;
            default:
                break;
        }
        // The left half always shows the signed-in user, whose id and short name are read from
        // Globals on each call, whatever entry the row holds.
        req = Picasso.with(this.context).load(Globals.getAvatarUrl(Globals.getInstance().getUserPlayerID()));
        req.fit();
        // The user's avatar is loaded the same way as the other player's, with the default avatar
        // as placeholder and error image.
        req.centerCrop().error(R.drawable.img_avatar).placeholder(R.drawable.img_avatar).into(userViewHolder.leftUserImage);
        userViewHolder.leftUserName.setText(Globals.getInstance().getUserSName());
        // The user's rank code is read from the coin balance object and goes through the same
        // parsing, so the same exceptions apply to an empty or non-numeric code.
        Globals.CoinBalance coinBalance = Globals.getInstance().getCoinBalance();
        ImageView[] leftStars = new ImageView[]{userViewHolder.leftStar0, userViewHolder.leftStar1, userViewHolder.leftStar2, userViewHolder.leftStar3, userViewHolder.leftStar4};
        // The same variables are reused here for the user's rank, and the parsing and tier
        // mapping are identical to the right side.
        starCount = Integer.parseInt(coinBalance.rankCode.substring(1));
        starType = coinBalance.rankCode.substring(0, 1);
        switch (starType.hashCode()) {
            case 65:
                if (starType.equals("A")) {
                    tier = 2;
                    break;
                }
                tier = -1;
                break;
            case 67:
                if (starType.equals("C")) {
                    tier = 1;
                    break;
                }
                tier = -1;
                break;
            case 69:
                if (starType.equals("E")) {
                    tier = 3;
                    break;
                }
                tier = -1;
                break;
            case 71:
                if (starType.equals("G")) {
                    tier = 4;
                    break;
                }
                tier = -1;
                break;
            case 78:
                if (starType.equals("N")) {
                    tier = 0;
                    break;
                }
                tier = -1;
                break;
            default:
                tier = -1;
                break;
        }
        // Fills leftStars by the same rules as the right side; for instance, rank code G5 gives
        // five G stars and E2 gives two E stars.
        switch (tier) {
            case 0:
                for (i = 0; i < 5; i++) {
                    if (i < starCount) {
                        leftStars[i].setImageResource(R.drawable.img_star_n_50);
                        leftStars[i].setVisibility(View.VISIBLE);
                    } else {
                        leftStars[i].setImageResource(R.drawable.img_star_no_50);
                        leftStars[i].setVisibility(View.INVISIBLE);
                    }
                }
                // Same N-tier rule: N0 leaves one visible empty star in slot 0.
                if (starCount == 0) {
                    leftStars[0].setImageResource(R.drawable.img_star_no_50);
                    leftStars[0].setVisibility(View.VISIBLE);
                    break;
                }
                break;
            case 1:
                for (i = 0; i < 5; i++) {
                    if (i < starCount) {
                        leftStars[i].setImageResource(R.drawable.img_star_c_50);
                        leftStars[i].setVisibility(View.VISIBLE);
                    } else {
                        leftStars[i].setImageResource(R.drawable.img_star_no_50);
                        leftStars[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case 2:
                for (i = 0; i < 5; i++) {
                    if (i < starCount) {
                        leftStars[i].setImageResource(R.drawable.img_star_a_50);
                        leftStars[i].setVisibility(View.VISIBLE);
                    } else {
                        leftStars[i].setImageResource(R.drawable.img_star_no_50);
                        leftStars[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case 3:
                for (i = 0; i < 5; i++) {
                    if (i < starCount) {
                        leftStars[i].setImageResource(R.drawable.img_star_e_50);
                        leftStars[i].setVisibility(View.VISIBLE);
                    } else {
                        leftStars[i].setImageResource(R.drawable.img_star_no_50);
                        leftStars[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case 4:
                for (i = 0; i < 5; i++) {
                    if (i < starCount) {
                        leftStars[i].setImageResource(R.drawable.img_star_g_50);
                        leftStars[i].setVisibility(View.VISIBLE);
                    } else {
                        leftStars[i].setImageResource(R.drawable.img_star_no_50);
                        leftStars[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;
            default:
                break;
        }
        // Returns the inflated or recycled row, now tagged and filled for this position.
        return this.rootView;
    }
}
