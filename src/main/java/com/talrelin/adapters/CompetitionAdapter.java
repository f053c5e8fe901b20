/*
 * Renders a list of Globals.RoundData entries as rows of the adp_competition_rewarded layout, one
 * row per entry. getView inflates a row only when the list passes no recycled view. At that point
 * it scales text sizes, icon sizes and margins through ScreenUtils and caches the child views in a
 * CompetitionViewHolder stored as the row's tag. Every call then fills the holder from the entry
 * at that position: counter, XP, cups, card count, a card image picked from cardType, and one
 * RewardedPlayerView per card. The row fields are scratch state overwritten on each inflation, so
 * only the holder ties views to a given row.
 */
package com.talrelin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrelin.classes.Globals;
import com.talrelin.intrebari.cultura.generala.R;
import com.talrelin.view.RewardedPlayerView;

import java.util.List;

public final class CompetitionAdapter extends BaseAdapter {

    /**
     * Caches the child views that getView writes on every bind, so a recycled row skips the
     * findViewById lookups; the XP and cups icons, which are only sized at inflation, are not kept
     * here.
     */
    final class CompetitionViewHolder {
        TextView counterText;
        TextView xpText;
        TextView cupsText;
        ImageView helpIcon;
        TextView helpText;
        LinearLayout usersLayout;
    }

    private Context context;
    private List<Globals.RoundData> teams;
    /**
     * The row currently being built; findView searches inside it, so getView must assign it before
     * any findView call.
     */
    private View rowView;

    // R1 Controls
    private LinearLayout rewardContainer;
    private TextView counterText;
    private ImageView xpIcon;
    private TextView xpText;
    private ImageView cupsIcon;
    private TextView cupsText;
    private ImageView helpIcon;
    private TextView helpText;
    private View separator;
    private LinearLayout usersLayout;

    public CompetitionAdapter(List<Globals.RoundData> teams, Context context) {
        this.teams = teams;
        this.context = context;
    }

    /**
     * Looks up a child of rowView only, not of the whole screen.
     */
    private View findView(int id) {
        return this.rowView.findViewById(id);
    }

    // Sets left, top and bottom margins (right margin is 0) for the supported layout param types.
    private static void setMargins(View v, int left, int top, int bottom) {
        // Writes margins into the view's existing layout params for each listed params type; the
        // right margin is always written as 0, so any right margin from the XML is replaced.
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).setMargins(left, top, 0, bottom);
        } else if (params instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) params).setMargins(left, top, 0, bottom);
        } else if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).setMargins(left, top, 0, bottom);
        } else if (params instanceof GridLayout.LayoutParams) {
            ((GridLayout.LayoutParams) params).setMargins(left, top, 0, bottom);
        } else {
            ((LinearLayout.LayoutParams) params).setMargins(left, top, 0, bottom);
        }
    }

    /**
     * Returns null for a position outside 0..getCount()-1 instead of throwing, e.g. position 5 on
     * a 5-entry list gives null.
     */
    private Globals.RoundData getTeam(int position) {
        Globals.RoundData item = null;
        if (position >= 0 && position < getCount()) {
            item = this.teams.get(position);
        }
        return item;
    }

    public final int getCount() {
        // A null list counts as empty, so it shows no rows.
        return this.teams != null ? this.teams.size() : 0;
    }

    public final Object getItem(int position) {
        return getTeam(position);
    }

    public final long getItemId(int position) {
        // Row ids are just positions, with -1 for out-of-range positions, so an entry's id shifts
        // when entries before it are inserted or removed.
        long id = -1;
        if (position >= 0 && position < getCount()) {
            id = (long) position;
        }
        return id;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        CompetitionViewHolder holder;
        // Set first because findView reads this field; convertView is non-null only when the list
        // hands back a row it got from this adapter earlier.
        this.rowView = convertView;
        if (this.rowView == null) {
            // Inflating with the parent but attachToRoot false gives the row layout params of the
            // parent's type without adding it to the parent; the list adds it itself.
            this.rowView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(
                    R.layout.adp_competition_rewarded, parent, false);

            // R1 Layout
            this.rewardContainer = (LinearLayout) findView(R.id.lyRewardedR1);
            // Every size below is applied only at inflation, so a recycled row keeps the sizes it
            // was given when first inflated.
            int R1_MAR_LINE_TOP = com.talrelin.classes.ScreenUtils.toScaledPxInt(5.0f, this.context);
            int R1_MAR_LINE_BOTTOM = com.talrelin.classes.ScreenUtils.toScaledPxInt(5.0f, this.context);
            setMargins(this.rewardContainer, 0, R1_MAR_LINE_TOP, R1_MAR_LINE_BOTTOM);

            this.counterText = (TextView) findView(R.id.txtCounterR1);
            float R1_TXT_SIZE_MEDIUM = com.talrelin.classes.ScreenUtils.toScaledPx(24.0f, this.context);
            this.counterText.setTextSize(R1_TXT_SIZE_MEDIUM);
            int R1_MAR_COUNTER_TOP = com.talrelin.classes.ScreenUtils.toScaledPxInt(5.0f, this.context);
            int R1_MAR_COUNTER_BOTTOM = com.talrelin.classes.ScreenUtils.toScaledPxInt(5.0f, this.context);
            setMargins(this.counterText, 0, R1_MAR_COUNTER_TOP, R1_MAR_COUNTER_BOTTOM);

            this.xpIcon = (ImageView) findView(R.id.imgXpR1);
            int R1_IMG_ICON_SIZE = com.talrelin.classes.ScreenUtils.toScaledPxInt(20.0f, this.context);
            this.xpIcon.getLayoutParams().width = R1_IMG_ICON_SIZE;
            this.xpIcon.getLayoutParams().height = R1_IMG_ICON_SIZE;

            this.xpText = (TextView) findView(R.id.txtXpR1);
            float R1_TXT_SIZE_NORMAL = com.talrelin.classes.ScreenUtils.toScaledPx(22.0f, this.context);
            this.xpText.setTextSize(R1_TXT_SIZE_NORMAL);
            int R1_MAR_TEXT_LEFT = com.talrelin.classes.ScreenUtils.toScaledPxInt(5.0f, this.context);
            setMargins(this.xpText, R1_MAR_TEXT_LEFT, 0, 0);

            this.cupsIcon = (ImageView) findView(R.id.imgCupsR1);
            int R1_IMG_CUPS_SIZE = com.talrelin.classes.ScreenUtils.toScaledPxInt(20.0f, this.context);
            this.cupsIcon.getLayoutParams().width = R1_IMG_CUPS_SIZE;
            this.cupsIcon.getLayoutParams().height = R1_IMG_CUPS_SIZE;

            this.cupsText = (TextView) findView(R.id.txtCupsR1);
            float R1_TXT_CUPS_SIZE = com.talrelin.classes.ScreenUtils.toScaledPx(22.0f, this.context);
            this.cupsText.setTextSize(R1_TXT_CUPS_SIZE);
            int R1_MAR_CUPS_LEFT = com.talrelin.classes.ScreenUtils.toScaledPxInt(5.0f, this.context);
            setMargins(this.cupsText, R1_MAR_CUPS_LEFT, 0, 0);

            this.helpIcon = (ImageView) findView(R.id.imgHelpR1);
            int R1_IMG_HELP_WIDTH = com.talrelin.classes.ScreenUtils.toScaledPxInt(40.0f, this.context);
            this.helpIcon.getLayoutParams().width = R1_IMG_HELP_WIDTH;
            int R1_IMG_HELP_HEIGHT = com.talrelin.classes.ScreenUtils.toScaledPxInt(20.0f, this.context);
            this.helpIcon.getLayoutParams().height = R1_IMG_HELP_HEIGHT;

            this.helpText = (TextView) findView(R.id.txtHelpR1);
            float R1_TXT_HELP_SIZE = com.talrelin.classes.ScreenUtils.toScaledPx(22.0f, this.context);
            this.helpText.setTextSize(R1_TXT_HELP_SIZE);
            int R1_MAR_HELP_TEXT_LEFT = com.talrelin.classes.ScreenUtils.toScaledPxInt(5.0f, this.context);
            setMargins(this.helpText, R1_MAR_HELP_TEXT_LEFT, 0, 0);

            this.separator = findView(R.id.vSeparatorR1);
            int R1_SEPARATOR_SIZE = com.talrelin.classes.ScreenUtils.toScaledPxInt(0.0f, this.context);
            this.separator.getLayoutParams().height = R1_SEPARATOR_SIZE;

            this.usersLayout = (LinearLayout) findView(R.id.lyRewardedUsers);
            int R1_USER_LINE_HEIGHT = com.talrelin.classes.ScreenUtils.toScaledPxInt(10.0f, this.context);
            setMargins(this.usersLayout, 0, 0, R1_USER_LINE_HEIGHT);

            // The holder is attached as the tag so the else branch can recover these same views
            // from a recycled row.
            holder = new CompetitionViewHolder();
            holder.counterText = this.counterText;
            holder.xpText = this.xpText;
            holder.cupsText = this.cupsText;
            holder.helpIcon = this.helpIcon;
            holder.helpText = this.helpText;
            holder.usersLayout = this.usersLayout;
            this.rowView.setTag(holder);
        } else {
            // Assumes every recycled row was inflated by this method, so its tag is a
            // CompetitionViewHolder.
            holder = (CompetitionViewHolder) this.rowView.getTag();
        }

        // Data
        holder.counterText.setText(getTeam(position).place);
        // Numbers are converted to strings explicitly because passing an int to setText would be
        // read as a string resource id.
        holder.xpText.setText(Integer.toString(getTeam(position).xp));
        holder.cupsText.setText(Integer.toString(getTeam(position).cups));
        holder.helpText.setText(Integer.toString(getTeam(position).cardCount));
        // Only "H1" to "H5" map to card images. Any other cardType shows img_error.
        switch (getTeam(position).cardType) {
            // For example cardType "H3" shows img_card_h3_50; the string match is case-sensitive,
            // so "h3" falls to the default.
            case "H1":
                holder.helpIcon.setImageResource(R.drawable.img_card_h1_50);
                break;
            case "H2":
                holder.helpIcon.setImageResource(R.drawable.img_card_h2_50);
                break;
            case "H3":
                holder.helpIcon.setImageResource(R.drawable.img_card_h3_50);
                break;
            case "H4":
                holder.helpIcon.setImageResource(R.drawable.img_card_h4_50);
                break;
            case "H5":
                holder.helpIcon.setImageResource(R.drawable.img_card_h5_50);
                break;
            default:
                holder.helpIcon.setImageResource(R.drawable.img_error);
                break;
        }
        // A recycled row still holds the previous entry's player views, so they are removed before
        // this entry's cards are added.
        holder.usersLayout.removeAllViews();
        // Builds one RewardedPlayerView per card, with its userName and an avatar URL from
        // Globals.getAvatarUrl for its userId; an entry with no cards leaves the container empty.
        for (Globals.CardSet.Card user : getTeam(position).cards) {
            RewardedPlayerView userView = new RewardedPlayerView(this.context);
            userView.setUserName(user.userName);
            userView.setImageUrl(Globals.getAvatarUrl(user.userId));
            holder.usersLayout.addView(userView);
        }
        // Requests a redraw of the container after its children changed.
        holder.usersLayout.invalidate();
        return this.rowView;
    }
}
