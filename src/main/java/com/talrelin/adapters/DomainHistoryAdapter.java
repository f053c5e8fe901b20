/*
 * Builds list rows that each show one domain history entry: the domain's picture and name, a date,
 * and counts of questions, XP and gems. getView inflates and sizes a row only when no recycled
 * view is passed, and keeps the found children in a DomainViewHolder set as the row's tag; a
 * recycled row just reads the holder back. Each call then takes the entry from getHistoryItem,
 * resolves its domain through the database adapter held by Globals, and fills the texts and
 * picture. findView reads the rootView field, so getView must assign rootView before any lookup.
 */
package com.talrelin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.talrelin.classes.DbAdapter;
import com.talrelin.classes.Globals;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.intrebari.cultura.generala.R;

import java.util.List;

public final class DomainHistoryAdapter extends BaseAdapter {
    /**
     * Held by reference from the EntryList passed to the constructor. getView casts every element
     * it reads to DomainHistoryEntry, so the list must hold only that type.
     */
    public List<Globals.HistoryEntry> items;

    /**
     * Caches the ten children of one inflated row, so a recycled row is filled without searching
     * the view tree again.
     */
    final class DomainViewHolder {
        ImageView domainImage;
        TextView domainNameText;
        TextView dateText;
        LinearLayout dataLayout;
        ImageView questionImage;
        TextView questionText;
        ImageView xpImage;
        TextView xpText;
        ImageView gemsImage;
        TextView gemsText;

        private DomainViewHolder() {
        }
    }

    /**
     * Searches only rootView, so it works only after getView has set rootView to the new row.
     */
    private View findView(int id) {
        return this.rootView.findViewById(id);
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

    public DomainHistoryAdapter(Context context, Globals.EntryList entries) {
        this.context = context;
        this.items = entries.entries;
    }

    /**
     * Returns null rather than throwing for indexes outside 0..size-1, such as -1 or size; in
     * range it casts the stored entry.
     */
    private Globals.DomainHistoryEntry getHistoryItem(int index) {
        if (index < 0 || index >= this.items.size()) {
            return null;
        }
        return (Globals.DomainHistoryEntry) this.items.get(index);
    }

    /**
     * Row handled by the current getView call; it is overwritten on each call, so it is not tied
     * to any position.
     */
    private View rootView;
    private Context context;
    private ImageView domainImage;
    private TextView domainNameText;
    private TextView dateText;
    private LinearLayout dataLayout;
    private ImageView questionImage;
    private TextView questionText;
    private ImageView xpImage;
    private TextView xpText;
    private ImageView gemsImage;
    private TextView gemsText;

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

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        DomainViewHolder domainViewHolder;
        // A non-null convertView is a row returned earlier, and it is reused without inflating or
        // resizing.
        this.rootView = convertView;
        if (this.rootView == null) {
            // Passing parent with false gives the root layout params from the parent while leaving
            // attachment to the calling list.
            this.rootView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.adp_history_type1, parent, false);
            this.domainImage = (ImageView) findView(R.id.imgDomain);
            // The domain icon becomes a square with the ScreenUtils result for 50 as its side and
            // a top margin from the result for 10; the three small icons below use 20.
            int size = ScreenUtils.toScaledPxInt(50.0f, this.context);
            this.domainImage.getLayoutParams().width = size;
            this.domainImage.getLayoutParams().height = size;
            int top = ScreenUtils.toScaledPxInt(10.0f, this.context);
            setMargins(this.domainImage, 0, top, 0, 0);
            this.domainNameText = (TextView) findView(R.id.txtDomainName);
            // setTextSize reads a plain float as scaled pixels, so the ScreenUtils value is taken
            // in that unit.
            this.domainNameText.setTextSize(ScreenUtils.toScaledPx(18.0f, this.context));
            int left = ScreenUtils.toScaledPxInt(5.0f, this.context);
            int right = ScreenUtils.toScaledPxInt(5.0f, this.context);
            top = ScreenUtils.toScaledPxInt(2.0f, this.context);
            setMargins(this.domainNameText, left, top, right, 0);
            this.dateText = (TextView) findView(R.id.txtDate);
            this.dateText.setTextSize(ScreenUtils.toScaledPx(12.0f, this.context));
            right = ScreenUtils.toScaledPxInt(25.0f, this.context);
            setMargins(this.dateText, 0, 0, right, 0);
            this.dataLayout = (LinearLayout) findView(R.id.lyData);
            top = ScreenUtils.toScaledPxInt(5.0f, this.context);
            int bottom = ScreenUtils.toScaledPxInt(10.0f, this.context);
            setMargins(this.dataLayout, 0, top, 0, bottom);
            this.questionImage = (ImageView) findView(R.id.imgQuestion);
            size = ScreenUtils.toScaledPxInt(20.0f, this.context);
            this.questionImage.getLayoutParams().width = size;
            this.questionImage.getLayoutParams().height = size;
            this.questionText = (TextView) findView(R.id.txtQuestion);
            this.questionText.setTextSize(ScreenUtils.toScaledPx(12.0f, this.context));
            left = ScreenUtils.toScaledPxInt(5.0f, this.context);
            right = ScreenUtils.toScaledPxInt(5.0f, this.context);
            setMargins(this.questionText, left, 0, right, 0);
            this.xpImage = (ImageView) findView(R.id.imgXP);
            size = ScreenUtils.toScaledPxInt(20.0f, this.context);
            this.xpImage.getLayoutParams().width = size;
            this.xpImage.getLayoutParams().height = size;
            this.xpText = (TextView) findView(R.id.txtXP);
            this.xpText.setTextSize(ScreenUtils.toScaledPx(12.0f, this.context));
            left = ScreenUtils.toScaledPxInt(5.0f, this.context);
            right = ScreenUtils.toScaledPxInt(5.0f, this.context);
            setMargins(this.xpText, left, 0, right, 0);
            this.gemsImage = (ImageView) findView(R.id.imgGems);
            size = ScreenUtils.toScaledPxInt(20.0f, this.context);
            this.gemsImage.getLayoutParams().width = size;
            this.gemsImage.getLayoutParams().height = size;
            this.gemsText = (TextView) findView(R.id.txtGems);
            this.gemsText.setTextSize(ScreenUtils.toScaledPx(12.0f, this.context));
            left = ScreenUtils.toScaledPxInt(5.0f, this.context);
            right = ScreenUtils.toScaledPxInt(5.0f, this.context);
            setMargins(this.gemsText, left, 0, right, 0);
            domainViewHolder = new DomainViewHolder();
            domainViewHolder.domainImage = this.domainImage;
            domainViewHolder.domainNameText = this.domainNameText;
            domainViewHolder.dateText = this.dateText;
            domainViewHolder.dataLayout = this.dataLayout;
            domainViewHolder.questionImage = this.questionImage;
            domainViewHolder.questionText = this.questionText;
            domainViewHolder.xpImage = this.xpImage;
            domainViewHolder.xpText = this.xpText;
            domainViewHolder.gemsImage = this.gemsImage;
            domainViewHolder.gemsText = this.gemsText;
            // The tag lets a later getView that receives this row as convertView cast the holder
            // back.
            this.rootView.setTag(domainViewHolder);
        } else {
            domainViewHolder = (DomainViewHolder) this.rootView.getTag();
        }
        Globals.DomainHistoryEntry historyItem = getHistoryItem(position);
        // Looks the domain up by the entry's domainId in the database adapter of the Globals
        // singleton; the name and the picture both come from it.
        DbAdapter.Domain domain = Globals.getInstance().dbAdapter.findDomain(historyItem.domainId);
        domainViewHolder.domainNameText.setText(domain.name);
        // The picture address ends with domain.img and a .png suffix. fit waits until the image
        // view is measured and scales to it, centerCrop fills the view by cropping, and one
        // drawable serves as both placeholder and error image. Picasso cancels the view's earlier
        // request, so a recycled row does not show the previous domain's picture.
        RequestCreator req = Picasso.with(this.context).load("https://ws.quizapp.example/domains/" + domain.img + ".png");
        req.fit();
        req.centerCrop().error(R.drawable.img_no_image_available).placeholder(R.drawable.img_no_image_available).into(domainViewHolder.domainImage);
        domainViewHolder.dateText.setText(historyItem.date);
        // Counts become strings first, since setText with an int is read as a string resource id.
        domainViewHolder.questionText.setText(Integer.toString(historyItem.questions));
        domainViewHolder.xpText.setText(Integer.toString(historyItem.xp));
        domainViewHolder.gemsText.setText(Integer.toString(historyItem.gems));
        return this.rootView;
    }
}
