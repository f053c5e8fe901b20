/*
 * Displays per-domain competition statistics as rows of adp_domains_comp, starting from an empty
 * list that grows through addStat. Each row shows a domain's name, looked up in the database
 * adapter held by the Globals singleton. It also shows the question count, the time as minutes and
 * seconds, and an image loaded by Picasso. Rows are recycled through a DomainCompViewHolder stored
 * as the row tag, and sizes and margins are set only when a row is first inflated.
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
import com.squareup.picasso.PicassoTools;
import com.squareup.picasso.RequestCreator;
import com.talrelin.classes.DbAdapter;
import com.talrelin.classes.Globals;
import com.talrelin.intrebari.cultura.generala.R;

import java.util.ArrayList;
import java.util.List;

public final class DomainCompAdapter extends BaseAdapter {

    /**
     * Holds the views of one inflated row so a recycled row can be rebound without findViewById;
     * all six are stored, though getView only writes the image and the three texts.
     */
    static final class DomainCompViewHolder {
        ImageView domainImage;
        ImageView qNrIcon;
        ImageView timeIcon;
        TextView nameText;
        TextView timeText;
        TextView qNrText;
    }

    private Context context;
    private List<Globals.Competition.DomainStat> stats;
    /**
     * The row being built; findView searches it, so getView assigns it before any lookup.
     */
    private View rowView;
    private ImageView domainImage;
    private ImageView qNrIcon;
    private ImageView timeIcon;
    private TextView qNrText;
    private TextView timeText;
    private TextView nameText;

    /**
     * Calls PicassoTools.clearCache on the shared Picasso instance each time an adapter is
     * created, then starts with no stats.
     */
    public DomainCompAdapter(Context context) {
        this.context = context;
        PicassoTools.clearCache(Picasso.with(this.context));
        this.stats = new ArrayList<>();
    }

    // Sets left and right margins (top and bottom are 0) for the supported layout param types.
    private static void setMargins(View v, int left, int right) {
        // Writes left and right margins into the existing params of each listed type; top and
        // bottom are always written as 0.
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).setMargins(left, 0, right, 0);
        } else if (params instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) params).setMargins(left, 0, right, 0);
        } else if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).setMargins(left, 0, right, 0);
        } else if (params instanceof GridLayout.LayoutParams) {
            ((GridLayout.LayoutParams) params).setMargins(left, 0, right, 0);
        } else {
            ((LinearLayout.LayoutParams) params).setMargins(left, 0, right, 0);
        }
    }

    private View findView(int id) {
        return this.rowView.findViewById(id);
    }

    /**
     * Returns null for any position outside the current list.
     */
    public final Globals.Competition.DomainStat getStat(int position) {
        Globals.Competition.DomainStat item = null;
        if (position >= 0 && position < this.stats.size()) {
            item = this.stats.get(position);
        }
        return item;
    }

    /**
     * Skips null stats and any whose domainId is 0 or negative; duplicates are accepted, so a
     * domain can appear twice. Each accepted stat calls notifyDataSetChanged, so adding n stats
     * refreshes the list n times.
     */
    public final void addStat(Globals.Competition.DomainStat stat) {
        if (stat != null && stat.domainId > 0) {
            this.stats.add(stat);
            notifyDataSetChanged();
        }
    }

    public final int getCount() {
        return this.stats.size();
    }

    public final Object getItem(int position) {
        return getStat(position);
    }

    /**
     * Ids are positions, or -1 when out of range.
     */
    public final long getItemId(int position) {
        long id = -1;
        if (position >= 0 && position < this.stats.size()) {
            id = (long) position;
        }
        return id;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        DomainCompViewHolder holder;
        this.rowView = convertView;
        if (this.rowView == null) {
            this.rowView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(
                    R.layout.adp_domains_comp, parent, false);

            this.domainImage = (ImageView) findView(R.id.imgDomain);
            int IMG_SIZE_NORMAL = com.talrelin.classes.ScreenUtils.toScaledPxInt(90.0f, this.context);
            this.domainImage.getLayoutParams().width = IMG_SIZE_NORMAL;
            this.domainImage.getLayoutParams().height = IMG_SIZE_NORMAL;
            int IMG_RIGHT_PADDING = com.talrelin.classes.ScreenUtils.toScaledPxInt(10.0f, this.context);
            int IMG_PADDING = com.talrelin.classes.ScreenUtils.toScaledPxInt(10.0f, this.context);
            this.domainImage.setPadding(0, IMG_PADDING, IMG_RIGHT_PADDING, 0);

            this.nameText = (TextView) findView(R.id.txtDomainName);
            float TXT_SIZE_NORMAL = com.talrelin.classes.ScreenUtils.toScaledPx(18.0f, this.context);
            this.nameText.setTextSize(TXT_SIZE_NORMAL);

            this.qNrIcon = (ImageView) findView(R.id.imgDomainQNr);
            int IMG_Q_NR_SIZE = com.talrelin.classes.ScreenUtils.toScaledPxInt(15.0f, this.context);
            this.qNrIcon.getLayoutParams().width = IMG_Q_NR_SIZE;
            this.qNrIcon.getLayoutParams().height = IMG_Q_NR_SIZE;
            int IMG_Q_NR_TIME_MARGIN = com.talrelin.classes.ScreenUtils.toScaledPxInt(5.0f, this.context);
            int IMG_Q_NR_NAME_MARGIN = com.talrelin.classes.ScreenUtils.toScaledPxInt(5.0f, this.context);
            // The qNr icon gets both a left and a right margin, while the time text and time icon
            // below get only a right margin.
            setMargins(this.qNrIcon, IMG_Q_NR_TIME_MARGIN, IMG_Q_NR_NAME_MARGIN);

            this.qNrText = (TextView) findView(R.id.txtDomainQNr);
            float TXT_Q_NR_SIZE = com.talrelin.classes.ScreenUtils.toScaledPx(12.0f, this.context);
            this.qNrText.setTextSize(TXT_Q_NR_SIZE);

            this.timeText = (TextView) findView(R.id.txtDomainTime);
            float TXT_TIME_SIZE = com.talrelin.classes.ScreenUtils.toScaledPx(12.0f, this.context);
            this.timeText.setTextSize(TXT_TIME_SIZE);
            int TXT_Q_NR_TIME_MARGIN = com.talrelin.classes.ScreenUtils.toScaledPxInt(5.0f, this.context);
            setMargins(this.timeText, 0, TXT_Q_NR_TIME_MARGIN);

            this.timeIcon = (ImageView) findView(R.id.imgDomainTime);
            int IMG_TIME_SIZE = com.talrelin.classes.ScreenUtils.toScaledPxInt(15.0f, this.context);
            this.timeIcon.getLayoutParams().width = IMG_TIME_SIZE;
            this.timeIcon.getLayoutParams().height = IMG_TIME_SIZE;
            int IMG_TIME_MARGIN = com.talrelin.classes.ScreenUtils.toScaledPxInt(5.0f, this.context);
            setMargins(this.timeIcon, 0, IMG_TIME_MARGIN);

            holder = new DomainCompViewHolder();
            holder.domainImage = this.domainImage;
            holder.qNrIcon = this.qNrIcon;
            holder.timeIcon = this.timeIcon;
            holder.nameText = this.nameText;
            holder.qNrText = this.qNrText;
            holder.timeText = this.timeText;
            this.rowView.setTag(holder);
        } else {
            holder = (DomainCompViewHolder) this.rowView.getTag();
        }
        // Loading the placeholder first replaces whatever a recycled row was showing; the domain
        // image request below targets the same view, and Picasso cancels an earlier pending
        // request for a target when a new one is made for it.
        RequestCreator placeholderRequest = Picasso.with(this.context).load(R.drawable.img_no_image_available);
        placeholderRequest.fit();
        placeholderRequest.centerCrop().error(R.drawable.img_no_image_available)
                .placeholder(R.drawable.img_no_image_available).into(holder.domainImage);

        // getStat is not range-checked here, so position must be valid and findDomain must return
        // a domain for the stat's domainId.
        DbAdapter.Domain currDomain = Globals.getInstance().dbAdapter.findDomain(getStat(position).domainId);
        holder.nameText.setText(currDomain.name);
        holder.qNrText.setText(Integer.toString(getStat(position).questionCount));
        // time is in seconds: 125 gives min 2 and sec 5, shown as "2:05"; only the seconds are
        // padded to two digits, and minutes are not capped, so 3600 shows as "60:00".
        int min = getStat(position).time / 60;
        int sec = getStat(position).time % 60;
        holder.timeText.setText(Integer.toString(min) + ":" + String.format("%02d", Integer.valueOf(sec)));
        // The URL is a fixed domains base plus the domain's img value and ".png"; while loading or
        // on failure img_no_image_available is shown.
        RequestCreator imageRequest = Picasso.with(this.context).load("https://ws.trivia.example/domains/" + currDomain.img + ".png");
        imageRequest.fit();
        imageRequest.centerCrop().error(R.drawable.img_no_image_available)
                .placeholder(R.drawable.img_no_image_available)
                .into(holder.domainImage);
        return this.rowView;
    }
}
