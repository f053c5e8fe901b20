/*
 * Feeds a ListView with reward groups: each row shows a counter, a cup amount, a gem amount and
 * one RewardedPlayerView per card in the group. getView inflates adp_group_rewarded only when no
 * recycled view is given and applies scaled text sizes, icon sizes and margins once. It stores the
 * counter, cups, gems and users container in a ViewHolder tag. Each call then fills the texts and
 * rebuilds the player list for that position. The rootView field is set by getView and read by
 * findView, so findView is usable only while getView runs.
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

import com.talrelin.classes.Globals;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.intrebari.cultura.generala.R;
import com.talrelin.view.RewardedPlayerView;

import java.util.List;

public final class RewardedAdapter extends BaseAdapter {

	/**
	 * Reward groups in display order. When this is null, getCount returns 0 and the list is empty.
	 */
	private List<Globals.CardSet> groups;
	private Context context;

	public RewardedAdapter(List<Globals.CardSet> groups, Context context) {
		this.groups = groups;
		this.context = context;
	}

	private View rootView;
	private View findView(int id) {
        return rootView.findViewById(id);
    }

	/**
	 * Sets the left, top and bottom margins and zeroes the right one, casting to the LayoutParams
	 * class the parent layout uses.
	 */
	private static void setLeftTopBottomMargins(View view, int leftMargin, int topMargin, int bottomMargin) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof android.widget.LinearLayout.LayoutParams) {
            ((android.widget.LinearLayout.LayoutParams) layoutParams).setMargins(leftMargin, topMargin, 0, bottomMargin);
        } else if (layoutParams instanceof android.widget.RelativeLayout.LayoutParams) {
            ((android.widget.RelativeLayout.LayoutParams) layoutParams).setMargins(leftMargin, topMargin, 0, bottomMargin);
        } else if (layoutParams instanceof android.widget.FrameLayout.LayoutParams) {
            ((android.widget.FrameLayout.LayoutParams) layoutParams).setMargins(leftMargin, topMargin, 0, bottomMargin);
        } else if (layoutParams instanceof android.widget.GridLayout.LayoutParams) {
            ((android.widget.GridLayout.LayoutParams) layoutParams).setMargins(leftMargin, topMargin, 0, bottomMargin);
        } else{
        	((android.widget.LinearLayout.LayoutParams) layoutParams).setMargins(leftMargin, topMargin, 0, bottomMargin);
        }
    }


	/**
	 * Bounds-checked lookup that returns null for positions outside 0..getCount()-1.
	 */
	private Globals.CardSet getItemAt(int position) {
		if (position >= 0 && position < getCount()) {
			return groups.get(position);
		}

		return null;
	}

	@Override
	public final int getCount() {
		if (groups != null) {
			return groups.size();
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
	 * users is the container that getView empties and refills on every call. The other three views
	 * only get new text.
	 */
	final class ViewHolder {
		TextView counter;
		TextView cups;
		TextView gems;
		LinearLayout users;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		rootView = convertView;
		
		if (rootView == null) {
			
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService("layout_inflater");
			rootView = layoutInflater.inflate(R.layout.adp_group_rewarded, parent, false);

			LinearLayout reward_r1;
			TextView cupsCounter;
			ImageView cupsIcon;
			TextView cupsText;
			ImageView gemsIcon;
			TextView gemsText;
			View separator;
			LinearLayout usersLayout;

			// One-time spacing and sizing, done only when the row is first inflated.
			reward_r1 = (LinearLayout)findView(R.id.lyRewardedR1);
			int topOrLeftMargin = ScreenUtils.toScaledPxInt(5, context);
			int bottomMargin = ScreenUtils.toScaledPxInt(5, context);
			RewardedAdapter.setLeftTopBottomMargins(reward_r1, 0, topOrLeftMargin, bottomMargin);
		
			cupsCounter = (TextView)findView(R.id.txtCounterR1);
			cupsCounter.setTextSize(ScreenUtils.toScaledPx(28, context));
			topOrLeftMargin = ScreenUtils.toScaledPxInt(5, context);
			bottomMargin = ScreenUtils.toScaledPxInt(5, context);
			RewardedAdapter.setLeftTopBottomMargins(cupsCounter, 0, topOrLeftMargin, bottomMargin);
		
			cupsIcon = (ImageView)findView(R.id.imgCupsR1);
			int cupsIconSize = ScreenUtils.toScaledPxInt(30, context);
			cupsIcon.getLayoutParams().width = cupsIconSize;
			cupsIcon.getLayoutParams().height = cupsIconSize;
	
		
			cupsText = (TextView)findView(R.id.txtCupsR1);
			cupsText.setTextSize(ScreenUtils.toScaledPx(22, context));
			topOrLeftMargin = ScreenUtils.toScaledPxInt(5, context);
			RewardedAdapter.setLeftTopBottomMargins(cupsText, topOrLeftMargin, 0, 0);
		
			gemsIcon = (ImageView)findView(R.id.imgGemsR1);

			int gemsIconSize = ScreenUtils.toScaledPxInt(30, context);
			gemsIcon.getLayoutParams().width = gemsIconSize;
			gemsIcon.getLayoutParams().height = gemsIconSize;

			gemsText = (TextView)findView(R.id.txtGemsR1);
			gemsText.setTextSize(ScreenUtils.toScaledPx(22, context));
			topOrLeftMargin = ScreenUtils.toScaledPxInt(5, context);
			RewardedAdapter.setLeftTopBottomMargins(gemsText, topOrLeftMargin, 0, 0);
		
			separator = findView(R.id.vSeparatorR1);
			// The separator height comes from a scaled 0.
			int separatorHeight = ScreenUtils.toScaledPxInt(0, context);
			separator.getLayoutParams().height = separatorHeight;
		
			usersLayout = (LinearLayout)findView(R.id.lyRewardedUsers);
			bottomMargin = ScreenUtils.toScaledPxInt(10, context);
			RewardedAdapter.setLeftTopBottomMargins(usersLayout, 0, 0, bottomMargin);
			
			
			
			
			
			holder = new ViewHolder();
			holder.counter = cupsCounter;
			holder.cups = cupsText;
			holder.gems = gemsText;
			holder.users = usersLayout;

			rootView.setTag(holder);
		} else {
			holder = (ViewHolder) rootView.getTag();
		}
		
		
		// The counter field is passed to setText as it is, while gems and cups are ints converted
		// with Integer.toString.
		holder.counter.setText(getItemAt(position).counter);
		holder.gems.setText(Integer.toString(getItemAt(position).gems));
		holder.cups.setText(Integer.toString(getItemAt(position).cups));
		
		
		
		// A recycled row still holds the previous group's player views, so the container is
		// cleared first. Without this, players from earlier positions would pile up in the row.
		holder.users.removeAllViews();
		// Adds one new RewardedPlayerView per card, with the card's user name and an avatar URL
		// built from its userId. An empty card list leaves the container empty.
		for(Globals.CardSet.Card user: getItemAt(position).cards){
			RewardedPlayerView player_view = new RewardedPlayerView(context);
			player_view.setUserName(user.userName);
			player_view.setImageUrl(Globals.getAvatarUrl(user.userId));
			holder.users.addView(player_view);
		}

		// Requests a redraw after the container's children have changed.
		holder.users.invalidate();
		

		return rootView;
	}

}
