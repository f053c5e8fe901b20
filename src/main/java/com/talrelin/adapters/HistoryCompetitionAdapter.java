/*
 * Binds a list of competition history entries to rows of a list widget. The constructor takes the
 * entry list, and the list widget then calls getCount, getItem, getItemId and getView. getView
 * inflates a row only when no recycled view is offered, resizes its icons, text and margins
 * through ScreenUtils, and stores the child views in a ViewHolder tag so later binds skip the
 * lookups. Each bind picks a competition picture from the entry type and a card picture from its
 * card code, then writes the name, rank, xp, cups and help count.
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
import com.talrelin.classes.ScreenUtils;
import com.talrelin.intrebari.cultura.generala.R;

import java.util.List;

public final class HistoryCompetitionAdapter extends BaseAdapter {

    //region VAR

    private Context context;
    /**
     * The row currently being built or recycled; getView assigns it before findView reads it, and
     * it is overwritten on every call.
     */
    private View rowView;

    // Variabile controlere
    private ImageView compImage;
    /**
     * These child-view fields only ever point at the most recently inflated row, because each
     * inflation reassigns them; binding therefore goes through the ViewHolder and not through
     * these fields.
     */
    private TextView compName;
    private TextView date;
    private LinearLayout dataLayout;
    private ImageView rankIcon;
    private TextView rank;
    private ImageView xpIcon;
    private TextView xp;
    private ImageView cupsIcon;
    private TextView cups;
    private ImageView helpIcon;
    private TextView helpText;

    /**
     * Read by position; every entry at a valid position must be a CompetitionEntry, because
     * getEntry casts to that type.
     */
    public List<Globals.HistoryEntry> items;

    //endregion

    //region FUNCTIONS

    public HistoryCompetitionAdapter(Context context, Globals.EntryList entries)
    {
        this.context = context;
        // Keeps the caller's list reference itself, so later calls see any changes made to that
        // list; a null list makes getCount report zero rows.
        items = entries.entries;
    }

    private View findView(int id) {
        return rowView.findViewById(id);
    }

    /**
     * Sets margins through whichever layout-params class the parent gave the view, casting to the
     * matching type; the params are changed in place, so the margins take effect at the row's next
     * layout pass.
     */
    private static void setMargins(View v, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams)layoutParams).setMargins(left, top, right, bottom);
        }
        else if (layoutParams instanceof RelativeLayout.LayoutParams){
            ((RelativeLayout.LayoutParams)layoutParams).setMargins(left, top, right, bottom);
        }
        else if (layoutParams instanceof FrameLayout.LayoutParams){
            ((FrameLayout.LayoutParams)layoutParams).setMargins(left, top, right, bottom);
        }
        else if (layoutParams instanceof GridLayout.LayoutParams){
            ((GridLayout.LayoutParams)layoutParams).setMargins(left, top, right, bottom);
        }
        else {
            ((LinearLayout.LayoutParams)layoutParams).setMargins(left, top, right, bottom);
        }
    }

    /**
     * Returns null for a position outside 0 to size-1; with 3 items, position 3 gives null.
     */
    private Globals.CompetitionEntry getEntry(int position) {
        return position >= 0 && position < items.size() ? (Globals.CompetitionEntry) items.get(position) : null;
    }

    @Override
    public final int getCount() {
        // A null list counts as zero rows, so no row is requested from it.
        return (items != null) ? items.size() : 0;
    }

    @Override
    public final Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public final long getItemId(int position) {
        // The position is used as its own id; with 3 rows, positions 0 to 2 return 0 to 2, while 3
        // or -1 return -1.
        return ((position >= 0) && (position < getCount())) ? position : -1;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A recycled view is reused when offered; the field must point at it before any findView
        // call.
        rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // without adding it, since the list widget adds the row itself.
            rowView = inflater.inflate(R.layout.adp_history_type4, parent, false);

            int px;

            // Damn fucking screen scaling
            compImage = (ImageView) findView(R.id.imgCompType);
            // Sizes and margins are set only at inflation, so a recycled row keeps them and they
            // never vary with the position.
            px = ScreenUtils.toScaledPxInt(50, context);
            compImage.getLayoutParams().width = px;
            compImage.getLayoutParams().height = px;
            px = ScreenUtils.toScaledPxInt(10, context);
            int py = ScreenUtils.toScaledPxInt(10, context);
            // The left, right and top margins each use the scaled value for 10, and the bottom
            // margin is 0.
            setMargins(compImage, px, py, px, 0);

            compName = (TextView) findView(R.id.txtCompName);
            // TextView.setTextSize with a bare float reads it as sp, so the value ScreenUtils
            // returns is applied in sp units.
            compName.setTextSize(ScreenUtils.toScaledPx(18, context));
            px = ScreenUtils.toScaledPxInt(5, context);
            py = ScreenUtils.toScaledPxInt(2, context);
            setMargins(compName, px, py, px, 0);

            date = (TextView) findView(R.id.txtDate);
            date.setTextSize(ScreenUtils.toScaledPx(12, context));
            px = ScreenUtils.toScaledPxInt(5, context);
            setMargins(date, 0, 0, px, 0);

            // LAYOUT-uri
            dataLayout = (LinearLayout) findView(R.id.lyData);
            py = ScreenUtils.toScaledPxInt(5, context);
            px = ScreenUtils.toScaledPxInt(10, context);
            setMargins(dataLayout, 0, py, 0, px);

            // RANK info
            rankIcon = (ImageView) findView(R.id.imgRank);
            px = ScreenUtils.toScaledPxInt(20, context);
            rankIcon.getLayoutParams().width = px;
            rankIcon.getLayoutParams().height = px;

            rank = (TextView) findView(R.id.txtRank);
            rank.setTextSize(ScreenUtils.toScaledPx(14, context));
            px = ScreenUtils.toScaledPxInt(5, context);
            setMargins(rank, px, 0, px, 0);

            // XP info
            xpIcon = (ImageView) findView(R.id.imgXP);
            px = ScreenUtils.toScaledPxInt(20, context);
            xpIcon.getLayoutParams().width = px;
            xpIcon.getLayoutParams().height = px;

            xp = (TextView) findView(R.id.txtXP);
            xp.setTextSize(ScreenUtils.toScaledPx(14, context));
            px = ScreenUtils.toScaledPxInt(5, context);
            setMargins(xp, px, 0, px, 0);

            // CUPS info
            cupsIcon = (ImageView) findView(R.id.imgCups);
            px = ScreenUtils.toScaledPxInt(20, context);
            cupsIcon.getLayoutParams().width = px;
            cupsIcon.getLayoutParams().height = px;

            cups = (TextView) findView(R.id.txtCups);
            cups.setTextSize(ScreenUtils.toScaledPx(14, context));
            px = ScreenUtils.toScaledPxInt(5, context);
            setMargins(cups, px, 0, px, 0);

            // HELP info
            helpIcon = (ImageView) findView(R.id.imgHelp);
            // Before scaling, the help icon is 40 wide by 20 high, twice as wide as it is tall.
            helpIcon.getLayoutParams().width = ScreenUtils.toScaledPxInt(40, context);
            helpIcon.getLayoutParams().height = ScreenUtils.toScaledPxInt(20, context);
            float helpTextSize = ScreenUtils.toScaledPx(14, context);

            helpText = (TextView) findView(R.id.txtHelp);
            helpText.setTextSize(helpTextSize);
            px = ScreenUtils.toScaledPxInt(5, context);
            setMargins(helpText, px, 0, px, 0);

            // Create a ViewHolder
            viewHolder = new ViewHolder();
            viewHolder.compImage = compImage;
            viewHolder.compName = compName;
            viewHolder.date = date;
            viewHolder.rank = rank;
            viewHolder.xp = xp;
            viewHolder.cups = cups;
            viewHolder.helpText = helpText;
            viewHolder.helpImage = helpIcon;

            // The tag travels with the view, so the else branch can read the holder back when this
            // view is recycled.
            rowView.setTag(viewHolder);
        } else {
            // Reuse existing ViewHolder
            viewHolder = (ViewHolder)rowView.getTag();
        }

        // Extract and apply values to our views
        Globals.CompetitionEntry competitionEntry = getEntry(position);
        // Every branch sets an image, including the default, so a recycled row never keeps the
        // previous entry's picture; a type other than 1, 2 or 3 shows the error image.
        switch (competitionEntry.type) {
            case 1:
                viewHolder.compImage.setImageResource(R.drawable.img_comp_1);
                break;

            case 2:
                viewHolder.compImage.setImageResource(R.drawable.img_comp_2);
                break;

            case 3:
                viewHolder.compImage.setImageResource(R.drawable.img_comp_3);
                break;

            default:
                viewHolder.compImage.setImageResource(R.drawable.img_error);
                break;
        }

        // A switch on a String throws NullPointerException when the value is null, so cardCode
        // must be set; codes other than H1 to H5 fall to the error image.
        switch (competitionEntry.cardCode) {
            case "H1":
                viewHolder.helpImage.setImageResource(R.drawable.img_card_h1_50);
                break;

            case "H2":
                viewHolder.helpImage.setImageResource(R.drawable.img_card_h2_50);
                break;

            case "H3":
                viewHolder.helpImage.setImageResource(R.drawable.img_card_h3_50);
                break;

            case "H4":
                viewHolder.helpImage.setImageResource(R.drawable.img_card_h4_50);
                break;

            case "H5":
                viewHolder.helpImage.setImageResource(R.drawable.img_card_h5_50);
                break;

            default:
                viewHolder.helpImage.setImageResource(R.drawable.img_error);
                break;
        }

        viewHolder.compName.setText(competitionEntry.name);
        viewHolder.rank.setText(competitionEntry.rankText);
        // The numbers are converted to strings first, because setText with an int would treat it
        // as a string resource id.
        viewHolder.xp.setText(Integer.toString(competitionEntry.xp));
        viewHolder.cups.setText(Integer.toString(competitionEntry.cups));
        viewHolder.helpText.setText(Integer.toString(competitionEntry.helpCount));

        return rowView;
    }

    //endregion

    //region CLASSES

    // Helper ViewHolder class
    final class ViewHolder {
        ImageView compImage;
        TextView compName;
        TextView date;
        TextView rank;
        TextView xp;
        TextView cups;
        TextView helpText;
        ImageView helpImage;
    }

    //endregion
}
