/*
 * Lists database domains as rows of adp_domains, either plain, showing name and image, or
 * detailed, which also shows a level and an alert icon. The mode is fixed at construction and
 * applied when a row is inflated by hiding the detail views in plain mode. Rows reuse a
 * DomainViewHolder stored as the row tag. Each bind resets the image to a placeholder, fills the
 * texts and requests the domain image from a URL built from the domain's img value.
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
import com.talrelin.intrebari.cultura.generala.R;

import java.util.ArrayList;
import java.util.List;

public final class ScoreAdapter extends BaseAdapter {

    /**
     * countText holds the txtDomainDesc view, which in detailed mode shows the domain's level.
     */
    static final class DomainViewHolder {
        TextView nameText;
        ImageView domainImage;
        TextView countText;
        ImageView descIcon;
        ImageView alertIcon;
    }

    private Context context;
    private List<DbAdapter.Domain> domains;
    private View rowView;
    /**
     * Read at inflation to hide the detail views and on each bind to decide whether level and
     * alert are filled.
     */
    private boolean detailed;
    private ImageView domainImage;
    private ImageView alertIcon;
    private TextView nameText;
    private TextView descText;
    private ImageView descIcon;

    /**
     * A null list is replaced by an empty one, so getCount never sees null; a non-null list is
     * kept by reference, so later changes to it need notifyDataSetChanged.
     */
    public ScoreAdapter(Context context, List<DbAdapter.Domain> domains, boolean isdetail) {
        this.context = context;
        this.detailed = isdetail;
        PicassoTools.clearCache(Picasso.with(this.context));
        if (domains != null) {
            this.domains = domains;
        } else {
            this.domains = new ArrayList<>();
        }
    }

    private View findView(int id) {
        return this.rowView.findViewById(id);
    }

    public final DbAdapter.Domain getDomain(int position) {
        DbAdapter.Domain item = null;
        if (position >= 0 && position < getCount()) {
            item = this.domains.get(position);
        }
        return item;
    }

    public final int getCount() {
        return this.domains.size();
    }

    public final Object getItem(int position) {
        return getDomain(position);
    }

    public final long getItemId(int position) {
        long id = -1;
        if (position >= 0 && position < getCount()) {
            // Ids are the domain's own id rather than its position, so they stay tied to the
            // domain when rows move; -1 still marks an out-of-range position.
            id = this.domains.get(position).id;
        }
        return id;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        DomainViewHolder holder;
        this.rowView = convertView;
        if (this.rowView == null) {
            this.rowView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(
                    R.layout.adp_domains, parent, false);

            this.domainImage = (ImageView) findView(R.id.imgDomain);
            int IMG_SIZE_NORMAL = com.talrelin.classes.ScreenUtils.toScaledPxInt(90.0f, this.context);
            this.domainImage.getLayoutParams().width = IMG_SIZE_NORMAL;
            this.domainImage.getLayoutParams().height = IMG_SIZE_NORMAL;
            int IMG_RIGHT_PADDING = com.talrelin.classes.ScreenUtils.toScaledPxInt(10.0f, this.context);
            int IMG_PADDING = com.talrelin.classes.ScreenUtils.toScaledPxInt(10.0f, this.context);
            this.domainImage.setPadding(0, IMG_PADDING, IMG_RIGHT_PADDING, 0);

            this.alertIcon = (ImageView) findView(R.id.imgDomainAlert);
            int IMG_ALERT_SIZE = com.talrelin.classes.ScreenUtils.toScaledPxInt(30.0f, this.context);
            this.alertIcon.getLayoutParams().width = IMG_ALERT_SIZE;
            this.alertIcon.getLayoutParams().height = IMG_ALERT_SIZE;

            this.nameText = (TextView) findView(R.id.txtDomainName);
            float TXT_SIZE_NORMAL = com.talrelin.classes.ScreenUtils.toScaledPx(18.0f, this.context);
            this.nameText.setTextSize(TXT_SIZE_NORMAL);

            this.descIcon = (ImageView) findView(R.id.imgDomainDesc);
            int IMG_DESC_ICON_SIZE = com.talrelin.classes.ScreenUtils.toScaledPxInt(20.0f, this.context);
            this.descIcon.getLayoutParams().width = IMG_DESC_ICON_SIZE;
            this.descIcon.getLayoutParams().height = IMG_DESC_ICON_SIZE;

            // Only the right margin is set here, to the ScreenUtils value for 5, and the other
            // three are written as 0 for each listed params type.
            int IMG_DESC_ICON_RIGHT_MARGIN = com.talrelin.classes.ScreenUtils.toScaledPxInt(5.0f, this.context);
            ViewGroup.LayoutParams params = this.descIcon.getLayoutParams();
            if (params instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) params).setMargins(0, 0, IMG_DESC_ICON_RIGHT_MARGIN, 0);
            } else if (params instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) params).setMargins(0, 0, IMG_DESC_ICON_RIGHT_MARGIN, 0);
            } else if (params instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) params).setMargins(0, 0, IMG_DESC_ICON_RIGHT_MARGIN, 0);
            } else if (params instanceof GridLayout.LayoutParams) {
                ((GridLayout.LayoutParams) params).setMargins(0, 0, IMG_DESC_ICON_RIGHT_MARGIN, 0);
            } else {
                ((LinearLayout.LayoutParams) params).setMargins(0, 0, IMG_DESC_ICON_RIGHT_MARGIN, 0);
            }

            this.descText = (TextView) findView(R.id.txtDomainDesc);
            float TXT_DESC_SIZE_NORMAL = com.talrelin.classes.ScreenUtils.toScaledPx(14.0f, this.context);
            this.descText.setTextSize(TXT_DESC_SIZE_NORMAL);

            holder = new DomainViewHolder();
            holder.nameText = this.nameText;
            holder.domainImage = this.domainImage;
            holder.countText = this.descText;
            holder.descIcon = this.descIcon;
            holder.alertIcon = this.alertIcon;
            // Plain rows hide the detail views with GONE so they take no space; since the mode
            // never changes, a recycled row keeps this state.
            if (!this.detailed) {
                holder.alertIcon.setVisibility(View.GONE);
                holder.descIcon.setVisibility(View.GONE);
                holder.countText.setVisibility(View.GONE);
            }
            // Both inflation and rebinding start the image from the placeholder, so a recycled row
            // does not keep showing the previous domain's image while the new one loads.
            RequestCreator placeholderRequest = Picasso.with(this.context).load(R.drawable.img_no_image_available);
            placeholderRequest.fit();
            placeholderRequest.centerCrop().error(R.drawable.img_no_image_available)
                    .placeholder(R.drawable.img_no_image_available).into(holder.domainImage);
            this.rowView.setTag(holder);
        } else {
            holder = (DomainViewHolder) this.rowView.getTag();
            RequestCreator placeholderRequest = Picasso.with(this.context).load(R.drawable.img_no_image_available);
            placeholderRequest.fit();
            placeholderRequest.centerCrop().error(R.drawable.img_no_image_available)
                    .placeholder(R.drawable.img_no_image_available).into(holder.domainImage);
        }
        holder.nameText.setText(getDomain(position).name);
        if (this.detailed) {
            // A level of 0 or less shows "-", e.g. level 0 gives "-" and level 4 gives "4".
            holder.countText.setText(getDomain(position).level > 0 ? Integer.toString(getDomain(position).level) : "-");
            // extra 3 hides the alert icon while keeping its space, and any other value shows it;
            // extra is unboxed, so it must not be null in detailed mode.
            holder.alertIcon.setVisibility(getDomain(position).extra.intValue() == 3 ? View.INVISIBLE : View.VISIBLE);
            // Value 1 sets img_alerts and 2 sets img_alerts_gray; for other values no image is set
            // here, so the icon keeps the drawable it already had.
            if (getDomain(position).extra.intValue() == 1) {
                holder.alertIcon.setImageResource(R.drawable.img_alerts);
            } else if (getDomain(position).extra.intValue() == 2) {
                holder.alertIcon.setImageResource(R.drawable.img_alerts_gray);
            }
        }
        // This request targets the same ImageView as the placeholder request, so Picasso replaces
        // that one; img_no_image_available shows while loading and if loading fails.
        RequestCreator imageRequest = Picasso.with(this.context).load("https://ws.trivia.example/domains/" + getDomain(position).img + ".png");
        imageRequest.fit();
        imageRequest.centerCrop().error(R.drawable.img_no_image_available)
                .placeholder(R.drawable.img_no_image_available)
                .into(holder.domainImage);
        return this.rowView;
    }
}
