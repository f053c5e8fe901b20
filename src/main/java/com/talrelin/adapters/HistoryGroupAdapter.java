/*
 * Binds group history entries to rows showing a domain picture and name, the group name, a
 * start-end date range, rank, cups and gems. Construction keeps the entry list, and the list
 * widget then calls getCount, getItem, getItemId and getView. getView inflates and scales a row
 * only for a new view and keeps its children in a ViewHolder tag. Each bind resolves the entry's
 * domain through the global DbAdapter, starts a Picasso load of the domain picture and formats the
 * two dates into a short range. getEntry is public and returns entries typed as GroupEntry.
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

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.talrelin.classes.DbAdapter;
import com.talrelin.classes.Globals;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.intrebari.cultura.generala.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public final class HistoryGroupAdapter extends BaseAdapter {

    //region VAR

    private Context context;
    /**
     * The row currently being built or recycled; getView assigns it before findView reads it, and
     * it is overwritten on every call.
     */
    private View rowView;

    // Variabile controlere
    private ImageView domainImage;
    /**
     * These fields are reassigned at each inflation and used only to size that row; binding uses
     * the ViewHolder, because these fields only point at the newest row.
     */
    private TextView domainName;
    private TextView groupName;
    private TextView date;
    private LinearLayout dataLayout;
    private ImageView rankIcon;
    private TextView rank;
    private ImageView cupsIcon;
    private TextView cups;
    private ImageView gemsIcon;
    private TextView gems;

    /**
     * Every entry at a valid position must be a GroupEntry, because getEntry casts to that type.
     */
    public List<Globals.HistoryEntry> items;

    //endregion

    //region FUNCTIONS

    public HistoryGroupAdapter(Context context, Globals.EntryList entries)
    {
        this.context = context;
        items = entries.entries;
    }

    private View findView(int id) {
        return rowView.findViewById(id);
    }

    /**
     * Sets margins through whichever layout-params class the parent gave the view; the params are
     * changed in place and apply at the next layout pass.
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
     * Returns null outside 0 to size-1; with 2 entries, position 2 gives null.
     */
    public final Globals.GroupEntry getEntry(int position) {
        return position >= 0 && position < items.size() ? (Globals.GroupEntry) items.get(position) : null;
    }

    @Override
    public final int getCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public final Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public final long getItemId(int position) {
        // The position doubles as the id, and any position at or beyond getCount, or below 0,
        // returns -1.
        return ((position >= 0) && (position < getCount())) ? position : -1;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false so the row takes the parent's layout params without being
            // added to it here.
            rowView = inflater.inflate(R.layout.adp_history_type3, parent, false);

            int px;

            // Damn fucking screen scaling
            domainImage = (ImageView) findView(R.id.imgDomain);
            px = ScreenUtils.toScaledPxInt(50, context);
            domainImage.getLayoutParams().width = px;
            domainImage.getLayoutParams().height = px;
            px = ScreenUtils.toScaledPxInt(10, context);
            setMargins(domainImage, 0, px, 0, 0);

            domainName = (TextView) findView(R.id.txtDomainName);
            domainName.setTextSize(ScreenUtils.toScaledPx(18, context));
            px = ScreenUtils.toScaledPxInt(5, context);
            int py = ScreenUtils.toScaledPxInt(2, context);
            setMargins(domainName, px, py, px, 0);

            groupName = (TextView) findView(R.id.txtGroupName);
            // The group name gets a fixed width of the scaled value for 100, so its width does not
            // depend on the length of the name.
            groupName.getLayoutParams().width = ScreenUtils.toScaledPxInt(100, context);
            groupName.setTextSize(ScreenUtils.toScaledPx(12, context));
            px = ScreenUtils.toScaledPxInt(5, context);
            setMargins(groupName, 0, 0, px, 0);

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
            rank.setTextSize(ScreenUtils.toScaledPx(12, context));
            px = ScreenUtils.toScaledPxInt(5, context);
            setMargins(rank, px, 0, px, 0);

            // CUPS info
            cupsIcon = (ImageView) findView(R.id.imgCups);
            px = ScreenUtils.toScaledPxInt(20, context);
            cupsIcon.getLayoutParams().width = px;
            cupsIcon.getLayoutParams().height = px;

            cups = (TextView) findView(R.id.txtCups);
            cups.setTextSize(ScreenUtils.toScaledPx(12, context));
            px = ScreenUtils.toScaledPxInt(5, context);
            setMargins(cups, px, 0, px, 0);

            // GEMS info
            gemsIcon = (ImageView) findView(R.id.imgGems);
            px = ScreenUtils.toScaledPxInt(20, context);
            gemsIcon.getLayoutParams().width = px;
            gemsIcon.getLayoutParams().height = px;

            gems = (TextView) findView(R.id.txtGems);
            gems.setTextSize(ScreenUtils.toScaledPx(12, context));
            px = ScreenUtils.toScaledPxInt(5, context);
            setMargins(gems, px, 0, px, 0);

            // Create a ViewHolder
            viewHolder = new ViewHolder();
            viewHolder.domainImage = domainImage;
            viewHolder.domainName = domainName;
            viewHolder.groupName = groupName;
            viewHolder.date = date;
            viewHolder.rank = rank;
            viewHolder.cups = cups;
            viewHolder.gems = gems;

            rowView.setTag(viewHolder);
        } else {
            // Reuse existing ViewHolder
            viewHolder = (ViewHolder)rowView.getTag();
        }

        // Extract and apply values to our views
        Globals.GroupEntry groupEntry = getEntry(position);
        // The domain record supplies both the shown name and the picture file name; Globals must
        // already hold a DbAdapter when rows are bound.
        DbAdapter.Domain domain = Globals.getInstance().dbAdapter.findDomain(groupEntry.domainId);

        viewHolder.domainName.setText(domain.name);

        String img_url = "https://ws.quizdomains.example" + "/domains/" + domain.img + ".png";
        RequestCreator request = Picasso.with(context).load(img_url);
        // fit() waits for the ImageView's measured size and resizes to it, and centerCrop fills
        // that box; into on a recycled view replaces any earlier request for it.
        request.fit();
        request.centerCrop().error(R.drawable.img_no_image_available).placeholder(R.drawable.img_no_image_available).into(viewHolder.domainImage);

        viewHolder.groupName.setText(groupEntry.groupName);

        // De aici trebuie formatat data si ora de la startDate la endDate
        viewHolder.date.setText("");
        // The date is cleared first so that, if parsing fails, a recycled row shows nothing
        // instead of the previous row's range; the input is read as yyyy-MM-dd HH:mm in GMT.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            // Both dates must parse; if either one fails, the catch leaves the field empty and
            // only prints the stack trace.
            Date start = fmt.parse(groupEntry.startDate);
            Date end = fmt.parse(groupEntry.endDate);
            // No time zone is set on the short format, so it renders in the device's default zone;
            // the output has the form dd.MM-dd.MM, day before month.
            SimpleDateFormat fmt_short = new SimpleDateFormat("dd.MM");
            String dateRange = fmt_short.format(start) + "-" + fmt_short.format(end);
            viewHolder.date.setText(dateRange);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The ints are converted to strings first, because setText with an int would be treated as
        // a string resource id.
        viewHolder.rank.setText(Integer.toString(groupEntry.rank));
        viewHolder.cups.setText(Integer.toString(groupEntry.cups));
        viewHolder.gems.setText(Integer.toString(groupEntry.gems));

        return rowView;
    }

    //endregion

    //region CLASSES

    // Helper ViewHolder class
    final class ViewHolder {
        ImageView domainImage;
        TextView domainName;
        TextView groupName;
        TextView date;
        TextView rank;
        TextView cups;
        TextView gems;
    }
    //endregion
}
