/*
 * Binds per-match history items to rows that show a domain picture loaded over the network, the
 * domain name, a date, xp, gems, cups and a home:away score. The constructor keeps the item list
 * from HistoryData, and the list widget then drives getCount, getItem, getItemId and getView.
 * getView inflates and scales a row only when no recycled view is given, caching its children in a
 * ViewHolder tag. It then looks up the item's domain through the global DbAdapter and fills the
 * holder. Picasso loads the picture asynchronously and shows a fallback drawable while loading and
 * on failure.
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

import java.util.List;

public final class HistoryDetailsAdapter extends BaseAdapter {

    //region VAR

    private Context context;

    private View rowView;

    // Variabile controlere
    private RelativeLayout mainLayout;
    /**
     * These child-view fields are reassigned at each inflation and used only to size that new row;
     * binding reads the ViewHolder, because these fields only point at the newest row.
     */
    private ImageView domainImage;
    private TextView domainName;
    private TextView date;
    private LinearLayout dataLayout;
    private ImageView xpIcon;
    private TextView xpText;
    private ImageView gemsIcon;
    private TextView gemsText;
    private ImageView cupsIcon;
    private TextView cupsText;
    private TextView scoreText;

    /**
     * A null list yields zero rows through getCount.
     */
    public List<Globals.HistoryData.HistoryItem> items;

    //endregion

    //region FUNCTIONS

    public HistoryDetailsAdapter(Context context, Globals.HistoryData data)
    {
        this.context = context;
        items = data.items;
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
     * No cast is needed here, because the list already holds HistoryItem; positions outside 0 to
     * size-1 return null.
     */
    private Globals.HistoryData.HistoryItem getItemData(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public final int getCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public final Object getItem(int position) {
        return getItemData(position);
    }

    @Override
    public final long getItemId(int position) {
        // The position doubles as the id; with 5 rows, position 5 returns -1.
        return ((position >= 0) && (position < getCount())) ? position : -1;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // The rowView field is overwritten on every call; findView reads it, so the lookups
        // below always search the row being bound now, never a row from an earlier call.
        rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false so the row gets the parent's layout params while the list
            // widget keeps control of adding it.
            rowView = inflater.inflate(R.layout.adp_history_type2_details, parent, false);

            int px;

            // Damn fucking screen scaling
            mainLayout = (RelativeLayout) findView(R.id.lyMain);
            // The outer layout gets equal left and right margins of the scaled 10 and no vertical
            // margin, which insets each row from the list's sides.
            px = ScreenUtils.toScaledPxInt(10, context);
            setMargins(mainLayout, px, 0, px, 0);

            domainImage = (ImageView) findView(R.id.imgDomain);
            px = ScreenUtils.toScaledPxInt(50, context);
            domainImage.getLayoutParams().width = px;
            domainImage.getLayoutParams().height = px;
            px = ScreenUtils.toScaledPxInt(10, context);
            setMargins(domainImage, 0, px, 0, 0);

            domainName = (TextView) findView(R.id.txtDomainName);
            // setTextSize with a bare float is read as sp.
            domainName.setTextSize(ScreenUtils.toScaledPx(18, context));
            px = ScreenUtils.toScaledPxInt(5, context);
            int py = ScreenUtils.toScaledPxInt(2, context);
            setMargins(domainName, px, py, px, 0);

            date = (TextView) findView(R.id.txtDate);
            date.setTextSize(ScreenUtils.toScaledPx(12, context));
            px = ScreenUtils.toScaledPxInt(5, context);
            setMargins(date, 0, 0, px, 0);

            // LAYOUT-uri
            dataLayout = (LinearLayout) findView(R.id.lyData);
            py = ScreenUtils.toScaledPxInt(5, context);
            px = ScreenUtils.toScaledPxInt(10, context);
            setMargins(dataLayout, 0, py, 0, px);

            // XP info
            xpIcon = (ImageView) findView(R.id.imgXP);
            px = ScreenUtils.toScaledPxInt(20, context);
            xpIcon.getLayoutParams().width = px;
            xpIcon.getLayoutParams().height = px;

            xpText = (TextView) findView(R.id.txtXP);
            xpText.setTextSize(ScreenUtils.toScaledPx(12, context));
            px = ScreenUtils.toScaledPxInt(5, context);
            setMargins(xpText, px, 0, px, 0);

            // GEMS info
            gemsIcon = (ImageView) findView(R.id.imgGems);
            px = ScreenUtils.toScaledPxInt(20, context);
            gemsIcon.getLayoutParams().width = px;
            gemsIcon.getLayoutParams().height = px;

            gemsText = (TextView) findView(R.id.txtGems);
            gemsText.setTextSize(ScreenUtils.toScaledPx(12, context));
            px = ScreenUtils.toScaledPxInt(5, context);
            setMargins(gemsText, px, 0, px, 0);

            // CUPS info
            cupsIcon = (ImageView) findView(R.id.imgCups);
            px = ScreenUtils.toScaledPxInt(20, context);
            cupsIcon.getLayoutParams().width = px;
            cupsIcon.getLayoutParams().height = px;

            cupsText = (TextView) findView(R.id.txtCups);
            cupsText.setTextSize(ScreenUtils.toScaledPx(12, context));
            px = ScreenUtils.toScaledPxInt(5, context);
            setMargins(cupsText, px, 0, px, 0);

            // SCORE info
            scoreText = (TextView) findView(R.id.txtScore);
            scoreText.setTextSize(ScreenUtils.toScaledPx(16, context));
            px = ScreenUtils.toScaledPxInt(5, context);
            setMargins(scoreText, px, 0, px, 0);

            // Create a ViewHolder
            viewHolder = new ViewHolder();
            viewHolder.domainImage = domainImage;
            viewHolder.domainName = domainName;
            viewHolder.date = date;
            viewHolder.xp = xpText;
            viewHolder.gems = gemsText;
            viewHolder.cups = cupsText;
            viewHolder.score = scoreText;

            rowView.setTag(viewHolder);
        } else {
            // Reuse existing ViewHolder
            viewHolder = (ViewHolder)rowView.getTag();
        }

        // Extract and apply values to our views
        Globals.HistoryData.HistoryItem historyItem = getItemData(position);
        // The domain record supplies both the picture file name and the displayed name; it is
        // reached through the app-wide Globals instance, which must already hold a DbAdapter when
        // rows are bound.
        DbAdapter.Domain domain = Globals.getInstance().dbAdapter.findDomain(historyItem.domainId);

        // The picture address is a fixed host, then the domains path, then the domain's img value
        // with a .png suffix.
        String img_url = "https://ws.quizdomains.example" + "/domains/" + domain.img + ".png";
        RequestCreator request = Picasso.with(context).load(img_url);
        // fit() defers the load until the ImageView has been measured and resizes to that size;
        // centerCrop then fills the box and crops the overflow.
        request.fit();
        // Calling into on a recycled ImageView replaces any earlier Picasso request for it, so a
        // slow load started for a previous row does not land here.
        request.centerCrop().error(R.drawable.img_no_image_available).placeholder(R.drawable.img_no_image_available).into(viewHolder.domainImage);

        viewHolder.domainName.setText(domain.name);
        viewHolder.date.setText(historyItem.date);

        // The ints are converted to strings first, because setText with an int would be treated as
        // a string resource id.
        viewHolder.xp.setText(Integer.toString(historyItem.xp));
        viewHolder.gems.setText(Integer.toString(historyItem.gems));
        viewHolder.cups.setText(Integer.toString(historyItem.cups));

        // The home score comes first; scoreHome 3 and scoreAway 1 show as 3:1.
        String score = Integer.toString(historyItem.scoreHome) + ":" + Integer.toString(historyItem.scoreAway);
        viewHolder.score.setText(score);

        return rowView;
    }

    //endregion

    //region CLASSES

    // Helper ViewHolder class
    final class ViewHolder {
        ImageView domainImage;
        TextView domainName;
        TextView date;
        TextView xp;
        TextView gems;
        TextView cups;
        TextView score;
    }
    //endregion
}
