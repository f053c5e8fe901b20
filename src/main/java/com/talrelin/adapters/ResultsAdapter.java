/*
 * Binds competition result entries to rows of a ranking list: position, avatar, name, up to three
 * question scores with times, the total score and time, and five star slots. getView inflates a
 * row only when none is recycled, sizes its widgets once through ScreenUtils and stores them in a
 * ViewHolder tagged on the row. Recycled rows only rebind data from the entry at their position.
 * Avatars load through Picasso, whose cache is cleared whenever an adapter is built.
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
import android.widget.TableLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;
import com.squareup.picasso.RequestCreator;
import com.talrelin.classes.Globals;
import com.talrelin.classes.Globals.Competition.ResultEntry;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.intrebari.cultura.generala.R;
import com.talrelin.view.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public final class ResultsAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, for ScreenUtils scaling and for Picasso.
     */
    private Context context;
    /**
     * Never null after construction, because a null list is replaced by an empty one; getView
     * reads it by position, so list order decides the shown rank.
     */
    public List<ResultEntry> entries;


    public ResultsAdapter(Context context, List<ResultEntry> entries) {
        this.context = context;

        // Clears the cache of this context's Picasso instance each time an adapter is made, so
        // avatars are fetched again instead of taken from memory.
        PicassoTools.clearCache(Picasso.with(this.context));

        if(entries != null) {
            this.entries = entries;
        } else {
            this.entries = new ArrayList<>();
        }
    }

    /**
     * Returns null outside 0 to size minus 1 instead of throwing; for example, pos 3 on a
     * three-entry list gives null.
     */
    private ResultEntry getEntry(int pos) {
        if(pos >= 0 && pos < this.entries.size()) {
            return this.entries.get(pos);
        } else {
            return null;
        }
    }

    /**
     * Sets only the left and top margins and zeroes right and bottom. Any params that are not
     * Relative, Frame or Grid params are cast to LinearLayout params, so the view must sit in one
     * of those four parents.
     */
    private static void setMargins(View v, int left, int top) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if(params instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) params).setMargins(left, top, 0, 0);
        } else if(params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).setMargins(left, top, 0, 0);
        } else if(params instanceof GridLayout.LayoutParams) {
            ((GridLayout.LayoutParams) params).setMargins(left, top, 0, 0);
        } else {
            ((LinearLayout.LayoutParams) params).setMargins(left, top, 0, 0);
        }
    }

    @Override
    public final int getCount() {
        return this.entries.size();
    }

    @Override
    public final Object getItem(int pos) {
        return getEntry(pos);
    }

    @Override
    public final long getItemId(int pos) {
        // The id is the position itself, or -1 outside the list, so ids follow the position rather
        // than the entry.
        if(pos >= 0 && pos < this.entries.size())
            return pos;
        else
            return -1;
    }

    /**
     * Row being bound in the current getView call; findView searches inside it, so it must be set
     * before any lookup.
     */
    private View rowView;

    // widgets in the row
    private LinearLayout rowLayout;
    /**
     * The widget fields are filled only when a row is inflated, and they then hold the newest
     * row's widgets; data is bound only through the ViewHolder.
     */
    private TextView counterView;
    private RoundedImageView avatarView;
    private RelativeLayout userDetailsLayout;
    private TextView nameView;
    private LinearLayout starsContainer;
    private ImageView star0View;
    private ImageView star1View;
    private ImageView star2View;
    private ImageView star3View;
    private ImageView star4View;
    private TableLayout pointsTable;
    private RelativeLayout scoreLayout1;
    private TextView coreQ1View;
    private TextView timeQ1View;
    private RelativeLayout scoreLayout2;
    private TextView coreQ2View;
    private TextView timeQ2View;
    private RelativeLayout scoreLayout3;
    private TextView coreQ3View;
    private TextView timeQ3View;
    private RelativeLayout totalsLayout;
    private TextView totalCoreView;
    private TextView totalTimeView;

    // variable used to store the views
    static final class ViewHolder {
        /**
         * One holder per inflated row, kept as the row's tag so a recycled row reaches its widgets
         * without findViewById.
         */
        TextView counter;
        RoundedImageView avatar;
        TextView name;
        ImageView star0;
        ImageView star1;
        ImageView star2;
        ImageView star3;
        ImageView star4;
        RelativeLayout scoreLayout1;
        TextView coreQ1;
        TextView timeQ1;
        RelativeLayout scoreLayout2;
        TextView coreQ2;
        TextView timeQ2;
        RelativeLayout scoreLayout3;
        TextView coreQ3;
        TextView timeQ3;
        TextView totalCore;
        TextView totalTime;
    }

    /**
     * Searches only inside rowView, so it finds widgets of the row just inflated.
     */
    private View findView(int id) {
        return this.rowView.findViewById(id);
    }

    @Override
    public final View getView(int pos, View inflatedView, ViewGroup parent) {
        // Stored first so that findView and the final return work for both a recycled row and a
        // new one.
        this.rowView = inflatedView;
        ViewHolder viewHolder;

        // if the View was not inflated, we inflate it and set up
        // all dimensions. if it was already inflated, we only get
        // all UI widgets that must be set up accordingly with the
        // information found on the entry
        if (this.rowView == null) {
            // inflate the view
            this.rowView = (
                    (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
            )
                    .inflate(R.layout.adp_competition_rank, parent, false);


            // Sizes and padding are set only here, at inflation, and stay on the row when the list
            // recycles it; the binding code below never changes them. The row is inflated with
            // attachToRoot false, so the list itself attaches it.
            this.rowLayout = (LinearLayout) findView(R.id.lyCompRow);
            // Ten scaled units of padding above and below the row content.
            this.rowLayout.setPadding(0, ScreenUtils.toScaledPxInt(10, this.context), 0, ScreenUtils.toScaledPxInt(10, this.context));

            this.counterView = (TextView) findView(R.id.txtCounter);
            // A fixed width of 50 scaled units keeps the rank column the same in every row.
            this.counterView.getLayoutParams().width = ScreenUtils.toScaledPxInt(50, this.context);
            this.counterView.setTextSize(ScreenUtils.toScaledPx(15, this.context));

            this.avatarView = (RoundedImageView) findView(R.id.imgAvatar);
            // The avatar box is a 40 by 40 square, which fit and centerCrop fill below.
            this.avatarView.getLayoutParams().width = ScreenUtils.toScaledPxInt(40, this.context);
            this.avatarView.getLayoutParams().height = ScreenUtils.toScaledPxInt(40, this.context);

            this.userDetailsLayout = (RelativeLayout) findView(R.id.lyUserDetails);
            // A left margin of 10 separates the name block from the avatar.
            ResultsAdapter.setMargins(this.userDetailsLayout, ScreenUtils.toScaledPxInt(10, this.context), 0);

            this.nameView = (TextView) findView(R.id.txtUserName);
            this.nameView.setTextSize(ScreenUtils.toScaledPx(16, this.context));
            // The name uses text size 16, with a top margin of 2.
            ResultsAdapter.setMargins(this.nameView, 0, ScreenUtils.toScaledPxInt(2, this.context));

            this.starsContainer = (LinearLayout) findView(R.id.lyStarsContainer);

            // Each of the five stars gets a 15 by 15 box, so a hidden star still takes its space.
            this.star0View = (ImageView) findView(R.id.imgStar0);
            this.star0View.getLayoutParams().width = ScreenUtils.toScaledPxInt(15, this.context);
            this.star0View.getLayoutParams().height = ScreenUtils.toScaledPxInt(15, this.context);

            this.star1View = (ImageView) findView(R.id.imgStar1);
            this.star1View.getLayoutParams().width = ScreenUtils.toScaledPxInt(15, this.context);
            this.star1View.getLayoutParams().height = ScreenUtils.toScaledPxInt(15, this.context);

            this.star2View = (ImageView) findView(R.id.imgStar2);
            this.star2View.getLayoutParams().width = ScreenUtils.toScaledPxInt(15, this.context);
            this.star2View.getLayoutParams().height = ScreenUtils.toScaledPxInt(15, this.context);

            this.star3View = (ImageView) findView(R.id.imgStar3);
            this.star3View.getLayoutParams().width = ScreenUtils.toScaledPxInt(15, this.context);
            this.star3View.getLayoutParams().height = ScreenUtils.toScaledPxInt(15, this.context);

            this.star4View = (ImageView) findView(R.id.imgStar4);
            this.star4View.getLayoutParams().width = ScreenUtils.toScaledPxInt(15, this.context);
            this.star4View.getLayoutParams().height = ScreenUtils.toScaledPxInt(15, this.context);

            this.pointsTable = (TableLayout) findView(R.id.tblPoints);
            // The points table is fixed at 160 wide in every row.
            this.pointsTable.getLayoutParams().width = ScreenUtils.toScaledPxInt(160, this.context);

            this.scoreLayout1 = (RelativeLayout) findView(R.id.lyScore1);
            this.coreQ1View = (TextView) findView(R.id.txtCoreQ1);
            // Scores use text size 16 and times use 12, in each of the three question blocks and
            // in the totals.
            this.coreQ1View.setTextSize(ScreenUtils.toScaledPx(16, this.context));
            this.timeQ1View = (TextView) findView(R.id.txtTimeQ1);
            this.timeQ1View.setTextSize(ScreenUtils.toScaledPx(12, this.context));

            this.scoreLayout2 = (RelativeLayout) findView(R.id.lyScore2);
            this.coreQ2View = (TextView) findView(R.id.txtCoreQ2);
            this.coreQ2View.setTextSize(ScreenUtils.toScaledPx(16, this.context));
            this.timeQ2View = (TextView) findView(R.id.txtTimeQ2);
            this.timeQ2View.setTextSize(ScreenUtils.toScaledPx(12, this.context));

            this.scoreLayout3 = (RelativeLayout) findView(R.id.lyScore3);
            this.coreQ3View = (TextView) findView(R.id.txtCoreQ3);
            this.coreQ3View.setTextSize(ScreenUtils.toScaledPx(16, this.context));
            this.timeQ3View = (TextView) findView(R.id.txtTimeQ3);
            this.timeQ3View.setTextSize(ScreenUtils.toScaledPx(12, this.context));

            this.totalsLayout = (RelativeLayout) findView(R.id.lyTotals);
            this.totalCoreView = (TextView) findView(R.id.txtTotalQ);
            this.totalCoreView.setTextSize(ScreenUtils.toScaledPx(16, this.context));
            this.totalTimeView = (TextView) findView(R.id.txtTotalTime);
            this.totalTimeView.setTextSize(ScreenUtils.toScaledPx(12, this.context));

            // The holder copies the widget references just found; the next inflated row overwrites
            // the fields but not this holder.
            viewHolder = new ViewHolder();
            viewHolder.counter   = this.counterView;
            viewHolder.avatar    = this.avatarView;
            viewHolder.name      = this.nameView;
            viewHolder.star0     = this.star0View;
            viewHolder.star1     = this.star1View;
            viewHolder.star2     = this.star2View;
            viewHolder.star3     = this.star3View;
            viewHolder.star4     = this.star4View;
            viewHolder.scoreLayout1 = this.scoreLayout1;
            viewHolder.scoreLayout2 = this.scoreLayout2;
            viewHolder.scoreLayout3 = this.scoreLayout3;
            viewHolder.coreQ1        = this.coreQ1View;
            viewHolder.coreQ2        = this.coreQ2View;
            viewHolder.coreQ3        = this.coreQ3View;
            viewHolder.timeQ1       = this.timeQ1View;
            viewHolder.timeQ2       = this.timeQ2View;
            viewHolder.timeQ3       = this.timeQ3View;
            viewHolder.totalCore = this.totalCoreView;
            viewHolder.totalTime = this.totalTimeView;

            this.rowView.setTag(viewHolder);
        } else {
            // For a recycled row the widgets come from the tag, and the sizes set at inflation
            // still apply.
            viewHolder          = (ViewHolder) this.rowView.getTag();
        }

        // set up the name and the avatar
        viewHolder.name.setText(getEntry(pos).name);

        // Every bind starts a new load for the entry's avatar id; into cancels any earlier load
        // still pending on the same ImageView, so a recycled row does not end up with the previous
        // entry's avatar.
        RequestCreator imageRequest = Picasso.with(this.context).load(Globals.getAvatarUrl(getEntry(pos).avatarId));
        imageRequest.fit();
        // img_avatar shows while the image loads and stays if the load fails; centerCrop needs the
        // fit call above, or Picasso rejects the request.
        imageRequest.centerCrop().error(R.drawable.img_avatar).placeholder(R.drawable.img_avatar).into(viewHolder.avatar);


        // now the points from questions
        if(getEntry(pos).played1 > 0) {
            // A question block shows only when played1 is above zero; otherwise GONE removes it
            // from the layout. Both branches set visibility because a recycled row may still carry
            // the previous entry's state.
            viewHolder.coreQ1.setText(Integer.toString(getEntry(pos).score1));

            // Seconds become m:ss. For example, 125 gives 2 minutes and 5 seconds, shown as 2:05
            // because %02d pads to two digits. Minutes are not capped, so 3725 shows 62:05.
            int timeInSeconds = getEntry(pos).time1;
            int minutes = timeInSeconds / 60;
            int seconds = timeInSeconds % 60;
            String display = Integer.toString(minutes) + ":" + String.format("%02d", seconds);
            viewHolder.timeQ1.setText(display);

            viewHolder.scoreLayout1.setVisibility(View.VISIBLE);
        } else {
            viewHolder.scoreLayout1.setVisibility(View.GONE);
        }

        if(getEntry(pos).played2 > 0) {
            // The second block follows the same rules, using played2, score2 and time2.
            viewHolder.coreQ2.setText(Integer.toString(getEntry(pos).score2));

            int timeInSeconds = getEntry(pos).time2;
            int minutes = timeInSeconds / 60;
            int seconds = timeInSeconds % 60;
            String display = Integer.toString(minutes) + ":" + String.format("%02d", seconds);
            viewHolder.timeQ2.setText(display);

            viewHolder.scoreLayout2.setVisibility(View.VISIBLE);
        } else {
            viewHolder.scoreLayout2.setVisibility(View.GONE);
        }

        if(getEntry(pos).played3 > 0) {
            // The third block follows the same rules, using played3, score3 and time3.
            viewHolder.coreQ3.setText(Integer.toString(getEntry(pos).score3));

            int timeInSeconds = getEntry(pos).time3;
            int minutes = timeInSeconds / 60;
            int seconds = timeInSeconds % 60;
            String display = Integer.toString(minutes) + ":" + String.format("%02d", seconds);
            viewHolder.timeQ3.setText(display);

            viewHolder.scoreLayout3.setVisibility(View.VISIBLE);
        } else {
            viewHolder.scoreLayout3.setVisibility(View.GONE);
        }

        // now the total core
        viewHolder.counter.setText(Integer.toString(pos + 1));
        // The rank shown is pos + 1, taken from list order and not from a field of the entry.
        viewHolder.totalCore.setText(Integer.toString(getEntry(pos).totalScore));

        // The total time uses the same m:ss format as the question times.
        int timeInSeconds = getEntry(pos).totalTime;
        int minutes = timeInSeconds / 60;
        int seconds = timeInSeconds % 60;
        String display = Integer.toString(minutes) + ":" + String.format("%02d", seconds);
        viewHolder.totalTime.setText(display);

        // and finally the stars: the first letter picks the star image,
        // the number after it how many stars are shown
        String starsData = getEntry(pos).stars;
        ImageView[] starsArray = new ImageView[] {
                viewHolder.star0,
                viewHolder.star1,
                viewHolder.star2,
                viewHolder.star3,
                viewHolder.star4
        };
        // stars is one letter followed by a decimal count; for example, C3 gives starCount 3. If
        // the rest is not a number, parseInt throws NumberFormatException. Counts above five show
        // all five stars.
        int starCount = Integer.parseInt(starsData.substring(1));

        // The first letter picks which filled-star image is used; in each case, the slots below
        // starCount get that image.
        switch (starsData.substring(0, 1)) {
            case "N":
                // For N2, slots 0 and 1 get the filled image and VISIBLE, while slots 2 to 4 get
                // the empty image and INVISIBLE, which keeps their space so the rows stay aligned.
                for (int i = 0; i < 5; i++) {
                    if(i < starCount) {
                        starsArray[i].setImageResource(R.drawable.img_star_n_50);
                        starsArray[i].setVisibility(View.VISIBLE);
                    } else {
                        starsArray[i].setImageResource(R.drawable.img_star_no_50);
                        starsArray[i].setVisibility(View.INVISIBLE);
                    }
                }
                // with no stars, one empty star stays visible
                if(starCount == 0) {
                    starsArray[0].setImageResource(R.drawable.img_star_no_50);
                    starsArray[0].setVisibility(View.VISIBLE);
                }
                break;

            // Unlike N, the C, A, E and G cases show no empty star, so a count of 0 leaves all
            // five slots invisible.
            case "C":
                for (int i = 0; i < 5; i++) {
                    if(i < starCount) {
                        starsArray[i].setImageResource(R.drawable.img_star_c_50);
                        starsArray[i].setVisibility(View.VISIBLE);
                    } else {
                        starsArray[i].setImageResource(R.drawable.img_star_no_50);
                        starsArray[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;

            // A, E and G repeat the same loop, each with its own filled image.
            case "A":
                for (int i = 0; i < 5; i++) {
                    if(i < starCount) {
                        starsArray[i].setImageResource(R.drawable.img_star_a_50);
                        starsArray[i].setVisibility(View.VISIBLE);
                    } else {
                        starsArray[i].setImageResource(R.drawable.img_star_no_50);
                        starsArray[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;

            case "E":
                for (int i = 0; i < 5; i++) {
                    if(i < starCount) {
                        starsArray[i].setImageResource(R.drawable.img_star_e_50);
                        starsArray[i].setVisibility(View.VISIBLE);
                    } else {
                        starsArray[i].setImageResource(R.drawable.img_star_no_50);
                        starsArray[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;

            case "G":
                for (int i = 0; i < 5; i++) {
                    if(i < starCount) {
                        starsArray[i].setImageResource(R.drawable.img_star_g_50);
                        starsArray[i].setVisibility(View.VISIBLE);
                    } else {
                        starsArray[i].setImageResource(R.drawable.img_star_no_50);
                        starsArray[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;
        }

        // Returns the recycled or newly inflated row, now bound to the entry at pos.
        return this.rowView;
    }
}
