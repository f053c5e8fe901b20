/*
 * Feeds a ListView with the group's ranking, one row per player: place number, name, avatar, five
 * scores and a star rating taken from the player's rank code. getView inflates adp_group_rank only
 * when no recycled view is given. It sizes the row's parts once and keeps the changing views in a
 * ViewHolder stored as the view's tag. Each call then fills them for the player at that position,
 * loads the avatar through Picasso and rebuilds the star row from the rank string. The rootView
 * field must be set by getView before findView is used.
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
import android.widget.TableLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.talrelin.classes.Globals;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.intrebari.cultura.generala.R;
import com.talrelin.view.RoundedImageView;

import java.util.List;

public final class RankAdapter extends BaseAdapter {

	/**
	 * Players in display order. The place shown in each row is the list position + 1, so the order
	 * of this list is the order of the ranking.
	 */
	private List<Globals.GroupData.GroupPlayer> players;
	private Context context;

	public RankAdapter(List<Globals.GroupData.GroupPlayer> players, Context context) {
		this.players = players;
		this.context = context;
	}

	private View rootView;
	private View findView(int id) {
        return rootView.findViewById(id);
    }

	/**
	 * Sets the left and top margins and zeroes right and bottom. Each branch casts to the concrete
	 * LayoutParams class the parent layout uses.
	 */
	private static void setLeftTopMargin(View view, int leftMargin, int topMargin) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof android.widget.LinearLayout.LayoutParams) {
            ((android.widget.LinearLayout.LayoutParams) layoutParams).setMargins(leftMargin, topMargin, 0, 0);
        } else if (layoutParams instanceof android.widget.RelativeLayout.LayoutParams) {
            ((android.widget.RelativeLayout.LayoutParams) layoutParams).setMargins(leftMargin, topMargin, 0, 0);
        } else if (layoutParams instanceof android.widget.FrameLayout.LayoutParams) {
            ((android.widget.FrameLayout.LayoutParams) layoutParams).setMargins(leftMargin, topMargin, 0, 0);
        } else if (layoutParams instanceof android.widget.GridLayout.LayoutParams) {
            ((android.widget.GridLayout.LayoutParams) layoutParams).setMargins(leftMargin, topMargin, 0, 0);
        } else{
        	((android.widget.LinearLayout.LayoutParams) layoutParams).setMargins(leftMargin, topMargin, 0, 0);
        }
    }


	/**
	 * Bounds-checked lookup that returns null for positions outside 0..getCount()-1.
	 */
	private Globals.GroupData.GroupPlayer getItemAt(int position) {
		if (position >= 0 && position < getCount()) {
			return players.get(position);
		}

		return null;
	}

	@Override
	public final int getCount() {
		if (players != null) {
			return players.size();
		} 
		else {
			return 0;
		}
	}

	@Override
	public final Object getItem(int position) {
		return getItemAt(position);
	}

	/**
	 * Uses the position as the row id, with -1 when it is out of range.
	 */
	@Override
	public final long getItemId(int position) {
		if (position >= 0 && position < getCount()) {
			return position;
		}

		return -1;
	}
	
	/**
	 * Cached per-row views. The five stars are kept as separate fields and gathered into an array
	 * in getView so they can be indexed.
	 */
	final class ViewHolder {
		TextView counter;
		RoundedImageView avatar;
		TextView userName;
		ImageView star0, star1, star2, star3, star4;
		TextView scoreV;
		TextView scoreE;
		TextView scoreI;
		TextView scorePM;
		TextView scoreP;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// A non-null convertView is a recycled row that already has its tag and its one-time
		// sizing.
		rootView = convertView;
		
		if (rootView == null) {
			
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService("layout_inflater");
			rootView = layoutInflater.inflate(R.layout.adp_group_rank, parent, false);
			
			
			LinearLayout group_row;
			TextView counter;
			RoundedImageView avatar;
			RelativeLayout user_details;
			TextView userName;
			LinearLayout stars_container;
			ImageView star0, star1, star2, star3, star4;
			TableLayout pointsTable;
			TextView scoreV;
			TextView scoreE;
			TextView scoreI;
			TextView scorePM;
			TextView scoreP;
			
			
			
			
			
			// Vertical padding on the whole row; top and bottom both come from a scaled 10.
			group_row = (LinearLayout)findView(R.id.lyGroupRow);
			int topOrLeftPadding = ScreenUtils.toScaledPxInt(10, context);
			int bottomOrRightPadding = ScreenUtils.toScaledPxInt(10, context);
			group_row.setPadding(0, topOrLeftPadding, 0, bottomOrRightPadding);
			
			counter = (TextView)findView(R.id.txtCounter);
			// Fixed width for the place column, so places 1 and 12 reserve the same space.
			int counterWidth = ScreenUtils.toScaledPxInt(50, context);
			counter.getLayoutParams().width = counterWidth;
	        counter.setTextSize(ScreenUtils.toScaledPx(15, context));

			
			avatar = (RoundedImageView)findView(R.id.imgAvatar);
			int avatarSize = ScreenUtils.toScaledPxInt(40, context);
			avatar.getLayoutParams().width = avatarSize;
			avatar.getLayoutParams().height = avatarSize;

			user_details = (RelativeLayout)findView(R.id.lyUserDetails);
	        RankAdapter.setLeftTopMargin(user_details, ScreenUtils.toScaledPxInt(10, context), 0);

			userName = (TextView)findView(R.id.txtUserName);
	        userName.setTextSize(ScreenUtils.toScaledPx(16, context));
	        RankAdapter.setLeftTopMargin(userName, 0, ScreenUtils.toScaledPxInt(2, context));
			
			stars_container = (LinearLayout)findView(R.id.lyStarsContainer);
			star0 = (ImageView)findView(R.id.imgStar0);
			star1 = (ImageView)findView(R.id.imgStar1);
			star2 = (ImageView)findView(R.id.imgStar2);
			star3 = (ImageView)findView(R.id.imgStar3);
			star4 = (ImageView)findView(R.id.imgStar4);
			
			// All five stars share one scaled size, so they stay square and equal.
			int starPx = ScreenUtils.toScaledPxInt(15, context);
			
			star0.getLayoutParams().width = starPx;
			star0.getLayoutParams().height = starPx;
			
			star1.getLayoutParams().width = starPx;
			star1.getLayoutParams().height = starPx;		
			
			star2.getLayoutParams().width = starPx;
			star2.getLayoutParams().height = starPx;
			
			star3.getLayoutParams().width = starPx;
			star3.getLayoutParams().height = starPx;
			
			star4.getLayoutParams().width = starPx;
			star4.getLayoutParams().height = starPx;

			pointsTable = (TableLayout)findView(R.id.tblPoints);
			int pointsTableWidth = ScreenUtils.toScaledPxInt(160, context);
			pointsTable.getLayoutParams().width = pointsTableWidth;
			// The padding variables are reused here for the points table's left and right padding,
			// from a scaled 5.
			topOrLeftPadding = ScreenUtils.toScaledPxInt(5, context);
			bottomOrRightPadding = ScreenUtils.toScaledPxInt(5, context);
			pointsTable.setPadding(topOrLeftPadding, 0, bottomOrRightPadding, 0);

			scoreV = (TextView)findView(R.id.txtScoreV);
	        scoreV.setTextSize(ScreenUtils.toScaledPx(16, context));
	        
			scoreE = (TextView)findView(R.id.txtScoreE);
	        scoreE.setTextSize(ScreenUtils.toScaledPx(16, context));
	        
			scoreI = (TextView)findView(R.id.txtScoreI);
	        scoreI.setTextSize(ScreenUtils.toScaledPx(16, context));

			scorePM = (TextView)findView(R.id.txtScorePM);
	        scorePM.setTextSize(ScreenUtils.toScaledPx(16, context));

			scoreP = (TextView)findView(R.id.txtScoreP);
	        scoreP.setTextSize(ScreenUtils.toScaledPx(16, context));




			holder = new ViewHolder();
			holder.counter = counter;
			holder.avatar = avatar;
			holder.userName = userName;
			holder.star0 = star0;
			holder.star1 = star1;
			holder.star2 = star2;
			holder.star3 = star3;
			holder.star4 = star4;
			holder.scoreV = scoreV;
			holder.scoreE = scoreE;
			holder.scoreI = scoreI;
			holder.scorePM = scorePM;
			holder.scoreP = scoreP;

			rootView.setTag(holder);
		} else {
			holder = (ViewHolder) rootView.getTag();
		}
		
        
		// Place numbers start at 1.
		holder.counter.setText(Integer.toString(position + 1));
		holder.userName.setText(getItemAt(position).name);
		holder.scoreV.setText(Integer.toString(getItemAt(position).scoreV));
		holder.scoreE.setText(Integer.toString(getItemAt(position).scoreE));
		holder.scoreI.setText(Integer.toString(getItemAt(position).scoreI));
		holder.scorePM.setText(Integer.toString(getItemAt(position).scorePM));
		holder.scoreP.setText(Integer.toString(getItemAt(position).scoreP));

		// bots have their avatars at a different location than real users
		Picasso loaderUser;
		// The avatar URL depends on the player id. Ids starting with "bot" go through
		// Globals.getBotAvatarUrl, and all others go through Globals.getAvatarUrl.
		String avatarUrl;
		if(!players.get(position).playerId.startsWith("bot")) {
			loaderUser = Picasso.with(context);
			avatarUrl = Globals.getAvatarUrl(players.get(position).playerId);
		}
		else{
			loaderUser = Picasso.with(context);
			avatarUrl = Globals.getBotAvatarUrl(players.get(position).playerId);
		}
		// fit() waits for the avatar view's measured size and scales the image to it, and
		// centerCrop fills that size. img_avatar shows both while the image loads and when the
		// load fails.
		RequestCreator avatarRequest = loaderUser.load(avatarUrl);
		avatarRequest.fit();
		avatarRequest.centerCrop().error(R.drawable.img_avatar).placeholder(R.drawable.img_avatar).into(holder.avatar);

        // Array order puts star i in slot i from left to right, so the loops below can light the
        // first starCount slots.
        final ImageView[] stars = {holder.star0, holder.star1, holder.star2, holder.star3, holder.star4};
        // rank is a league letter followed by the number of stars
        int starCount = Integer.parseInt(players.get(position).rank.substring(1));
        // The first character is the league and the rest is the star count. For rank "C3", league
        // is "C" and starCount is 3: stars 0 to 2 show the C image, while stars 3 and 4 are
        // INVISIBLE. A count of 5 or more lights all five.
        String league = players.get(position).rank.substring(0, 1);
        
        // Each known league letter has its own star drawable. The five cases differ only in that
        // image, plus the extra zero-star rule for N.
        switch(league){
        case "C":
            for(int i = 0; i < 5; i++){
            	if(i < starCount){
            		stars[i].setVisibility(View.VISIBLE);
            		stars[i].setImageResource(R.drawable.img_star_c_50);
            	} else {
            		// INVISIBLE rather than GONE keeps the unlit slots taking up width. The
            		// empty-star image is also set, so the slot holds no league image left over
            		// from a recycled row.
            		stars[i].setVisibility(View.INVISIBLE);
            		stars[i].setImageResource(R.drawable.img_star_no_50);
            	}
            }	
        	break;
        case "A":
            for(int i = 0; i < 5; i++){
            	if(i < starCount){
            		stars[i].setVisibility(View.VISIBLE);
            		stars[i].setImageResource(R.drawable.img_star_a_50);
            	} else {
            		stars[i].setVisibility(View.INVISIBLE);
            		stars[i].setImageResource(R.drawable.img_star_no_50);
            	}
            }	
        	break;
        case "E":
            for(int i = 0; i < 5; i++){
            	if(i < starCount){
            		stars[i].setVisibility(View.VISIBLE);
            		stars[i].setImageResource(R.drawable.img_star_e_50);
            	} else {
            		stars[i].setVisibility(View.INVISIBLE);
            		stars[i].setImageResource(R.drawable.img_star_no_50);
            	}
            }	
        	break;
        case "G":
            for(int i = 0; i < 5; i++){
            	if(i < starCount){
            		stars[i].setVisibility(View.VISIBLE);
            		stars[i].setImageResource(R.drawable.img_star_g_50);
            	} else {
            		stars[i].setVisibility(View.INVISIBLE);
            		stars[i].setImageResource(R.drawable.img_star_no_50);
            	}
            }	
        	break;
        case "N":
            for(int i = 0; i < 5; i++){
            	if(i < starCount){
            		stars[i].setVisibility(View.VISIBLE);
            		stars[i].setImageResource(R.drawable.img_star_n_50);
            	} else {
            		stars[i].setVisibility(View.INVISIBLE);
            		stars[i].setImageResource(R.drawable.img_star_no_50);
            	}
            }
            // In league N with zero stars, the first slot is made visible with the empty-star
            // image instead of leaving the star row blank.
            if(starCount == 0){
        		stars[0].setVisibility(View.VISIBLE);
        		stars[0].setImageResource(R.drawable.img_star_no_50);
            }

        	break;
        default:break;        		
        }
        

		// Returns the filled row for the ListView to display and later recycle.
		return rootView;
	}

}
