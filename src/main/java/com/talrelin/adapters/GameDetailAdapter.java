/*
 * Feeds a ListView with one row per round of a finished group game, showing the question, each
 * side's answer time and correctness, the round score and the running total up to that row.
 * getView inflates adp_group_game_detail only when no recycled view is passed in. It sizes and
 * spaces that row's children once and caches the text and icon views in a ViewHolder stored as the
 * row's tag. Every call then fills those views from the round at that position. The rootView field
 * is shared between getView and findView, so findView only works after getView has assigned it.
 */
package com.talrelin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talrelin.classes.Globals;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.intrebari.cultura.generala.R;

import java.util.List;

public final class GameDetailAdapter extends BaseAdapter {

	/**
	 * Rounds in display order. When this is null, getCount returns 0 and the list shows no rows.
	 */
	private List<Globals.GroupDetailsResult.RoundResult> rounds;
	private Context context;

	public GameDetailAdapter(List<Globals.GroupDetailsResult.RoundResult> rounds, Context context) {
		this.rounds = rounds;
		this.context = context;
	}

	/**
	 * Row currently being built or refilled by getView. findView searches inside it, so it must be
	 * set before any findView call.
	 */
	private View rootView;
	private View findView(int id) {
        return rootView.findViewById(id);
    }


    /**
     * Sets only the vertical margins and zeroes left and right. The code checks the concrete
     * LayoutParams class because setMargins exists on the MarginLayoutParams subclasses, not on
     * ViewGroup.LayoutParams.
     */
    private static void setTopBottomMargin(View view, int topMargin, int bottomMargin) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof android.widget.LinearLayout.LayoutParams) {
            ((android.widget.LinearLayout.LayoutParams) layoutParams).setMargins(0, topMargin, 0, bottomMargin);
        } else if (layoutParams instanceof android.widget.RelativeLayout.LayoutParams) {
            ((android.widget.RelativeLayout.LayoutParams) layoutParams).setMargins(0, topMargin, 0, bottomMargin);
        } else if (layoutParams instanceof android.widget.FrameLayout.LayoutParams) {
            ((android.widget.FrameLayout.LayoutParams) layoutParams).setMargins(0, topMargin, 0, bottomMargin);
        } else if (layoutParams instanceof android.widget.GridLayout.LayoutParams) {
            ((android.widget.GridLayout.LayoutParams) layoutParams).setMargins(0, topMargin, 0, bottomMargin);
        } else{
        	((android.widget.LinearLayout.LayoutParams) layoutParams).setMargins(0, topMargin, 0, bottomMargin);
        }
    }


	/**
	 * Bounds-checked lookup that returns null for a position outside 0..getCount()-1 instead of
	 * throwing.
	 */
	private Globals.GroupDetailsResult.RoundResult getItemAt(int position) {
		if (position >= 0 && position < getCount()) {
			return rounds.get(position);
		}

		return null;
	}

	@Override
	public final int getCount() {
		if (rounds != null) {
			return rounds.size();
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
	 * Uses the position itself as the row id, with -1 for out-of-range positions.
	 */
	@Override
	public final long getItemId(int position) {
		if (position >= 0 && position < getCount()) {
			return position;
		}

		return -1;
	}
	
	/**
	 * Holds only the views whose content changes from row to row. The timer icons and tables are
	 * sized once at inflation and never touched again.
	 */
	final class ViewHolder {
		public TextView question;
		public TextView leftTime, rightTime;
		public ImageView leftCorrectIcon, rightCorrectIcon;
		public TextView score;
		public TextView scoreTotal;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// A non-null convertView is a recycled row that already carries its ViewHolder tag and its
		// one-time sizing.
		rootView = convertView;
		
		if (rootView == null) {
			
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService("layout_inflater");
			rootView = layoutInflater.inflate(R.layout.adp_group_game_detail, parent, false);
			
			TextView question;
			TableLayout leftTable;
			TableRow leftRow;
			ImageView leftTimerIcon;
			TextView leftTime;
			ImageView leftCorrectIcon;
			
			TextView score;
			TextView scoreTotal;
			
			
			TableLayout rightTable;
			TableRow rightRow;
			ImageView rightCorrectIcon;
			ImageView rightTimerIcon;
			TextView rightTime;

			
			// One-time setup: text sizes, icon sizes and margins all come from ScreenUtils scaled
			// values and are applied only when a row is first inflated.
			question = (TextView)findView(R.id.txtQuestion);
	        question.setTextSize(ScreenUtils.toScaledPx(16, context));
	        GameDetailAdapter.setTopBottomMargin(question, ScreenUtils.toScaledPxInt(5, context), ScreenUtils.toScaledPxInt(5, context));

			leftTable = (TableLayout)findView(R.id.tblLeft);
			leftRow = (TableRow)findView(R.id.tblRowLeft);
			GameDetailAdapter.setTopBottomMargin(leftRow, ScreenUtils.toScaledPxInt(5, context), ScreenUtils.toScaledPxInt(5, context));
	        leftTimerIcon = (ImageView)findView(R.id.imgTimerL);
			int leftTimerSize = ScreenUtils.toScaledPxInt(20, context);
			leftTimerIcon.getLayoutParams().width = leftTimerSize;
			// Width and height get the same scaled value, so the timer icon stays square.
			leftTimerIcon.getLayoutParams().height = leftTimerSize;
	        GameDetailAdapter.setTopBottomMargin(leftTimerIcon, 0, ScreenUtils.toScaledPxInt(5, context));
			leftTime = (TextView)findView(R.id.txtTimeL);
	        leftTime.setTextSize(ScreenUtils.toScaledPx(16, context));
	        
			leftCorrectIcon = (ImageView)findView(R.id.imgCorrectL);
			int leftCorrectSize = ScreenUtils.toScaledPxInt(30, context);
			leftCorrectIcon.getLayoutParams().width = leftCorrectSize;
			leftCorrectIcon.getLayoutParams().height = leftCorrectSize;

			score = (TextView)findView(R.id.txtScore);
	        score.setTextSize(ScreenUtils.toScaledPx(16, context));
	        GameDetailAdapter.setTopBottomMargin(score, ScreenUtils.toScaledPxInt(2, context), ScreenUtils.toScaledPxInt(2, context));
	        
			scoreTotal = (TextView)findView(R.id.txtScoreTotal);
	        scoreTotal.setTextSize(ScreenUtils.toScaledPx(15, context));
	        GameDetailAdapter.setTopBottomMargin(scoreTotal, ScreenUtils.toScaledPxInt(2, context), ScreenUtils.toScaledPxInt(2, context));



	        rightTable = (TableLayout)findView(R.id.tblRight);
			rightRow = (TableRow)findView(R.id.tblRowRight);
		    GameDetailAdapter.setTopBottomMargin(rightRow, ScreenUtils.toScaledPxInt(5, context), ScreenUtils.toScaledPxInt(5, context));
			rightCorrectIcon = (ImageView)findView(R.id.imgCorrectR);
			int rightCorrectSize = ScreenUtils.toScaledPxInt(30, context);
			rightCorrectIcon.getLayoutParams().width = rightCorrectSize;
			rightCorrectIcon.getLayoutParams().height = rightCorrectSize;
	        rightTimerIcon = (ImageView)findView(R.id.imgTimerR);
			int rightTimerSize = ScreenUtils.toScaledPxInt(20, context);
			rightTimerIcon.getLayoutParams().width = rightTimerSize;
			rightTimerIcon.getLayoutParams().height = rightTimerSize;
	        GameDetailAdapter.setTopBottomMargin(rightTimerIcon, 0, ScreenUtils.toScaledPxInt(5, context));
			rightTime = (TextView)findView(R.id.txtTimeR);
	        rightTime.setTextSize(ScreenUtils.toScaledPx(16, context));

			
	


			holder = new ViewHolder();
			holder.question = question;
            holder.scoreTotal = scoreTotal;
			holder.score = score;
			holder.leftTime = leftTime;
			holder.leftCorrectIcon = leftCorrectIcon;
			holder.rightTime = rightTime;
			holder.rightCorrectIcon = rightCorrectIcon;

			// The tag lets a later getView call that receives this view as convertView recover the
			// cached views without another findViewById pass.
			rootView.setTag(holder);
		} else {
			holder = (ViewHolder) rootView.getTag();
		}
		
		
		// Round score as left:right, so leftScore 2 and rightScore 1 gives "2:1".
		String result = Integer.toString(getItemAt(position).leftScore) + ":" + Integer.toString(getItemAt(position).rightScore);
		holder.score.setText(result);
		
		// The running total sums rounds 0 through position inclusive, so each row recomputes from
		// the start of the list. With rounds (2,1) and (0,3), row 1 shows score "0:3" and total
		// "2:4".
		int lTotal = 0, rTotal = 0;
		for(int i = 0; i <= position; i++){
			lTotal += getItemAt(i).leftScore;
			rTotal += getItemAt(i).rightScore;
		}
		
		String resultTotal = Integer.toString(lTotal) + ":" + Integer.toString(rTotal);
		holder.scoreTotal.setText(resultTotal);
		
		
        
        // Questions are numbered from 1, so position 2 shows "3. " followed by the question text.
        String question = Integer.toString(position + 1) + ". " + getItemAt(position).question;
        holder.question.setText(question);
        
        // Only the value 1 counts as correct, on both sides. A value of 0 or anything else shows
        // the wrong-answer icon.
        if (getItemAt(position).leftCorrect == 1){
        	holder.leftCorrectIcon.setImageResource(R.drawable.img_right_150);
        } else {
        	holder.leftCorrectIcon.setImageResource(R.drawable.img_wrong_150);
        }
        
        if (getItemAt(position).rightCorrect == 1){
        	holder.rightCorrectIcon.setImageResource(R.drawable.img_right_150);
        } else {
        	holder.rightCorrectIcon.setImageResource(R.drawable.img_wrong_150);
        }
        
        // times are stored in tenths of a second
        String leftTime = String.format(java.util.Locale.US, "%.1f", ((float)getItemAt(position).leftTime) / 10);
        // Locale.US makes the decimal separator a point whatever the device locale, so a stored
        // 123 becomes "12.3 s".
        leftTime += " s";
        holder.leftTime.setText(leftTime);
        
        String rightTime = String.format(java.util.Locale.US, "%.1f", ((float)getItemAt(position).rightTime) / 10);
        rightTime += " s";
        holder.rightTime.setText(rightTime);
        

		// Returns the view that was just filled, whether recycled or new, so the ListView can
		// reuse it later for another position.
		return rootView;
	}

}
