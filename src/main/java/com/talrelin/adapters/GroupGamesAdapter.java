/*
 * Binds a list of group games to list rows, each showing two players with names, rank stars and
 * avatars, plus a score, progress text or state icon. getView inflates a row layout only when no
 * recycled view is offered, sizes its parts once through ScreenUtils, and keeps them in a
 * ViewHolder set as the row's tag, which recycled rows read back. The rowView field is shared by
 * getView and findView, so it has to be set before any findView call. Each binding then fills the
 * day header, star slots and avatars, and picks the score, progress text or icon by comparing the
 * game's type with currentRound.
 */
package com.talrelin.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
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
import com.talrelin.classes.Globals;
import com.talrelin.classes.Globals.GroupData.GroupGame;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.intrebari.cultura.generala.R;
import com.talrelin.view.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Row data comes from the games list, and the header and state of each row depend on the startDate
 * and currentRound given to the constructor.
 */
public final class GroupGamesAdapter extends BaseAdapter
{
    /**
	 * List of games.
	 */
	private List<GroupGame> games;
	/**
	 * Application context.
	 */
	private Context context;
    /**
     * Round start date.
     */
    private Date startDate;
    /**
     * Current round.
     */
    private int currentRound;
	/**
	 * The row view being used.
	 */
	private View rowView;
	/**
	 * Holder pattern for list rows.
	 */
    final class ViewHolder
    {
    	/**
    	 * The holder keeps only the views that change per position. Containers such as the group
    	 * row and user detail layouts are sized once at inflation and are not needed again, so
    	 * they stay out of it.
    	 */
    	RelativeLayout mainCell;
        RelativeLayout header;
        TextView dayOfWeek;

        RoundedImageView avatar1;
        TextView userName1;
        ImageView star1Slot0;
        ImageView star1Slot1;
        ImageView star1Slot2;
        ImageView star1Slot3;
        ImageView star1Slot4;
        TextView nrqDone1;

        TextView userName2;
        ImageView star2Slot0;
        ImageView star2Slot1;
        ImageView star2Slot2;
        ImageView star2Slot3;
        ImageView star2Slot4;
        TextView nrqDone2;
        RoundedImageView avatar2;
        
        ImageView progressIcon;
        TextView score;
        
        View separator;
    }
    
    /**
     * These fields are scratch references filled while a new row is inflated. They point at the
     * parts of the most recently inflated row only, so binding code reads through the holder
     * instead, which belongs to the row being bound.
     */
    private RelativeLayout mainCell;
    private RelativeLayout header;
    private TextView dayOfWeek;
    private LinearLayout groupRow;
    private RoundedImageView avatar1;
    private RelativeLayout userDetails1;
    private TextView userName1;
    private LinearLayout starsContainer1;
    private ImageView star1Slot0;
    private ImageView star1Slot1;
    private ImageView star1Slot2;
    private ImageView star1Slot3;
    private ImageView star1Slot4;
    private TextView nrqDone1;
    private RelativeLayout progressLayout;
    private ImageView progressIcon;
    private TextView score;
    private RelativeLayout userDetails2;
    private TextView userName2;
    private LinearLayout starsContainer2;
    private ImageView star2Slot0;
    private ImageView star2Slot1;
    private ImageView star2Slot2;
    private ImageView star2Slot3;
    private ImageView star2Slot4;
    private TextView nrqDone2;
    private RoundedImageView avatar2;
    private View separator;

    /**
     * Constructor. Initialize components.
     * @param games The list of games
     * @param context The application context
     * @param startDate The round start date
     * @param currentRound The current round
     */
	public GroupGamesAdapter(List<GroupGame> games, Context context, Date startDate, int currentRound) {
		// The list is kept by reference, not copied, so later changes to it are seen by the next
		// getCount or getView call.
		this.games = games;
		this.context = context;
		this.startDate = startDate;
		this.currentRound = currentRound;
	}
	
	/**
	 * Get an object (the game).
	 */
	public GroupGame getGame(int position) {
    	// Out-of-range positions give null rather than an exception. getView relies on this when
    	// it looks at position + 1 on the last row.
    	if(position < 0 || position >= this.getCount()) return null;
		
		return games.get(position);
	}
	
	/**
	 * Returns the number of items in the adapter.
	 */
	@Override
	public int getCount() {
		// A null list counts as zero rows, so the adapter can be built before any games are known.
		return games != null ? games.size() : 0;
	}
	
	/**
     * Get item.
     */
    @Override
    public Object getItem(int position) {
    	
        // Returns null for positions outside the list, in the same way as getGame.
        return this.getGame(position);
    }

    /**
     * Get item id.
     */
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, and -1 marks a position outside the list.
        return (position >= 0 && position < this.getCount()) ? position : -1;
    }
    
    /**
     * Method used by the adapter to display a row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // get the row view to be populated
        rowView = convertView;
        ViewHolder holder;

    	// A null convertView means no recycled row is offered. Only then are the layout inflated
    	// and sizes applied, so these one-time settings carry over to every later reuse of the
    	// same view.
    	if(rowView == null) {
        	// create the view
        	rowView = ((LayoutInflater)(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))).
        			inflate(R.layout.adp_group_games, parent, false);
        	
        	// get the UI components
        	mainCell = (RelativeLayout)findView(R.id.lyMainCell);

        	// The header gets 2 scaled pixels of padding above and below, and its day text is set
        	// to a scaled size of 15.
        	header = (RelativeLayout)findView(R.id.lyHeader);
            header.setPadding(0, ScreenUtils.toScaledPxInt(2, context), 0, ScreenUtils.toScaledPxInt(2, context));
            dayOfWeek = (TextView)findView(R.id.txtDayOfWeek);
            dayOfWeek.setTextSize(ScreenUtils.toScaledPx(15, context));

        	// Vertical padding of 10 scaled pixels on each side sets the height of the player row.
        	groupRow = (LinearLayout)findView(R.id.lyGroupRow);
            groupRow.setPadding(0, ScreenUtils.toScaledPxInt(10, context), 0, ScreenUtils.toScaledPxInt(10, context));

            avatar1 = (RoundedImageView)findView(R.id.imgAvatar1);
            // The layout params are changed in place before the row is attached, so the 40-by-40
            // size takes effect on the first layout pass.
            avatar1.getLayoutParams().width = ScreenUtils.toScaledPxInt(40, context);
            avatar1.getLayoutParams().height = ScreenUtils.toScaledPxInt(40, context);
            
            userDetails1 = (RelativeLayout)findView(R.id.lyUserDetails1);
            // setMargins takes left, top and right only. Here player 1's details sit 10 scaled
            // pixels to the right of the avatar.
            setMargins(userDetails1, ScreenUtils.toScaledPxInt(10, context), 0, 0);
            
            userName1 = (TextView)findView(R.id.txtUserName1);
            userName1.setTextSize(ScreenUtils.toScaledPx(16, context));
            setMargins(userName1, 0, ScreenUtils.toScaledPxInt(2, context), 0);
             
            starsContainer1 = (LinearLayout)findView(R.id.lyStarsContainer1);
            
            // Player 1's slot n is bound to the id imgStar n1, so slot 0 is imgStar01 and slot 4
            // is imgStar41, each 15 scaled pixels square.
            star1Slot0 = (ImageView)findView(R.id.imgStar01);
            star1Slot0.getLayoutParams().width = ScreenUtils.toScaledPxInt(15, context);
            star1Slot0.getLayoutParams().height = ScreenUtils.toScaledPxInt(15, context);
            star1Slot1 = (ImageView)findView(R.id.imgStar11);
            star1Slot1.getLayoutParams().width = ScreenUtils.toScaledPxInt(15, context);
            star1Slot1.getLayoutParams().height = ScreenUtils.toScaledPxInt(15, context);
            star1Slot2 = (ImageView)findView(R.id.imgStar21);
            star1Slot2.getLayoutParams().width = ScreenUtils.toScaledPxInt(15, context);
            star1Slot2.getLayoutParams().height = ScreenUtils.toScaledPxInt(15, context);
            star1Slot3 = (ImageView)findView(R.id.imgStar31);
            star1Slot3.getLayoutParams().width = ScreenUtils.toScaledPxInt(15, context);
            star1Slot3.getLayoutParams().height = ScreenUtils.toScaledPxInt(15, context);
            star1Slot4 = (ImageView)findView(R.id.imgStar41);
            star1Slot4.getLayoutParams().width = ScreenUtils.toScaledPxInt(15, context);
            star1Slot4.getLayoutParams().height = ScreenUtils.toScaledPxInt(15, context);
            
            nrqDone1 = (TextView)findView(R.id.txtNrqDone1);
            nrqDone1.setTextSize(ScreenUtils.toScaledPx(12, context));
           
            progressLayout = (RelativeLayout)findView(R.id.lyProgress);
            // The progress block gets 5 scaled pixels on the left and right, with no top margin,
            // between the two players' details.
            setMargins(progressLayout, 
            		ScreenUtils.toScaledPxInt(5, context), 
            		0,
            		ScreenUtils.toScaledPxInt(5, context));
            
            progressIcon = (ImageView)findView(R.id.imgGrpProgress);
            progressIcon.getLayoutParams().width = ScreenUtils.toScaledPxInt(25, context);
            progressIcon.getLayoutParams().height = ScreenUtils.toScaledPxInt(25, context);
            
            score = (TextView)findView(R.id.txtScore);
            score.setTextSize(ScreenUtils.toScaledPx(14, context));
            
            userDetails2 = (RelativeLayout)findView(R.id.lyUserDetails2);
            // This mirrors player 1's margin. Player 2's details get their 10 scaled pixels on the
            // right side, next to avatar2.
            setMargins(userDetails2, 0, 0, ScreenUtils.toScaledPxInt(10, context));
            
            userName2 = (TextView)findView(R.id.txtUserName2);
            userName2.setTextSize(ScreenUtils.toScaledPx(16, context));
            setMargins(userName2, 0, ScreenUtils.toScaledPxInt(2, context), 0);
             
            starsContainer2 = (LinearLayout)findView(R.id.lyStarsContainer2);
            
            // Player 2's slots run the other way: star2Slot0 is imgStar42 and star2Slot4 is
            // imgStar02.
            star2Slot0 = (ImageView)findView(R.id.imgStar42);
            star2Slot0.getLayoutParams().width = ScreenUtils.toScaledPxInt(15, context);
            star2Slot0.getLayoutParams().height = ScreenUtils.toScaledPxInt(15, context);
            star2Slot1 = (ImageView)findView(R.id.imgStar32);
            star2Slot1.getLayoutParams().width = ScreenUtils.toScaledPxInt(15, context);
            star2Slot1.getLayoutParams().height = ScreenUtils.toScaledPxInt(15, context);
            star2Slot2 = (ImageView)findView(R.id.imgStar22);
            star2Slot2.getLayoutParams().width = ScreenUtils.toScaledPxInt(15, context);
            star2Slot2.getLayoutParams().height = ScreenUtils.toScaledPxInt(15, context);
            star2Slot3 = (ImageView)findView(R.id.imgStar12);
            star2Slot3.getLayoutParams().width = ScreenUtils.toScaledPxInt(15, context);
            star2Slot3.getLayoutParams().height = ScreenUtils.toScaledPxInt(15, context);
            star2Slot4 = (ImageView)findView(R.id.imgStar02);
            star2Slot4.getLayoutParams().width = ScreenUtils.toScaledPxInt(15, context);
            star2Slot4.getLayoutParams().height = ScreenUtils.toScaledPxInt(15, context);
            
            nrqDone2 = (TextView)findView(R.id.txtNrqDone2);
            nrqDone2.setTextSize(ScreenUtils.toScaledPx(12, context));
            
            avatar2 = (RoundedImageView)findView(R.id.imgAvatar2);
            avatar2.getLayoutParams().width = ScreenUtils.toScaledPxInt(40, context);
            avatar2.getLayoutParams().height = ScreenUtils.toScaledPxInt(40, context);
            
            separator = findView(R.id.vSeparator);
            // The separator height is set to one scaled pixel, so the line keeps the same
            // thickness on every screen density.
            separator.getLayoutParams().height = ScreenUtils.toScaledPxInt(1, context);

            // used to improve performance
            holder = new ViewHolder();
            holder.mainCell = mainCell;
            holder.header = header;
            holder.dayOfWeek = dayOfWeek;
            holder.avatar1 = avatar1;
            holder.userName1 = userName1;
            holder.star1Slot0 = star1Slot0;
            holder.star1Slot1 = star1Slot1;
            holder.star1Slot2 = star1Slot2;
            holder.star1Slot3 = star1Slot3;
            holder.star1Slot4 = star1Slot4;
            holder.nrqDone1 = nrqDone1;
            holder.userName2 = userName2;
            holder.star2Slot0 = star2Slot0;
            holder.star2Slot1 = star2Slot1;
            holder.star2Slot2 = star2Slot2;
            holder.star2Slot3 = star2Slot3;
            holder.star2Slot4 = star2Slot4;
            holder.nrqDone2 = nrqDone2;
            holder.avatar2 = avatar2;
            holder.progressIcon = progressIcon;
            holder.separator = separator;
            holder.score = score;
            // The tag is the only link between a recycled view and its holder, and the else branch
            // below reads it back.
            rowView.setTag(holder);
        }
        else {
            // The cast relies on every view this adapter hands out having been tagged with a
            // ViewHolder in the branch above.
            holder = (ViewHolder)rowView.getTag();
        }

        // Only rows flagged firstOfType show the day header. Other rows hide it, so a recycled row
        // never keeps a header from earlier use.
        if(getGame(position).firstOfType) {
        	// The header is shown here and hidden in the else branch, so a recycled row never
        	// keeps the state from its earlier position.
        	holder.header.setVisibility(View.VISIBLE);
        	
        	// The start is startDate plus (type - 1) days, and the end is one day later. For
        	// example, with type 1 the start is startDate itself and the end is the following
        	// day.
        	Calendar startCalendar = Calendar.getInstance();
        	// Two separate calendars are used, so the end day is computed from startDate directly
        	// rather than from the already shifted start.
        	startCalendar.setTime(startDate);
        	startCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
    		// With type 3, the start is startDate plus 2 days and the end is startDate plus 3
    		// days.
    		startCalendar.add(Calendar.DAY_OF_YEAR, getGame(position).type - 1);
        	Calendar endCalendar = Calendar.getInstance();
        	endCalendar.setTime(startDate);
        	endCalendar.setFirstDayOfWeek(Calendar.SUNDAY); 
    		endCalendar.add(Calendar.DAY_OF_YEAR, getGame(position).type);
        	// DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so subtracting 1 gives an index
        	// from 0 to 6 into weekDays, with Sunday at index 0. setFirstDayOfWeek does not change
        	// these field values.
        	String startDay = (context.getResources().getStringArray(R.array.weekDays))[startCalendar.get(Calendar.DAY_OF_WEEK) - 1].toLowerCase();
        	String endDay = (context.getResources().getStringArray(R.array.weekDays))[endCalendar.get(Calendar.DAY_OF_WEEK) - 1].toLowerCase();
        	
        	// Only the hour of the start time is printed and the minutes are written as a literal
        	// 00, so a start at 18:45 shows as "18:00".
        	SimpleDateFormat hourFormat = new SimpleDateFormat("HH:00");
        	// The gamesDay text holds placeholders {0} to {3}, filled with the type number, the
        	// start weekday, the start hour and the end weekday. Each placeholder is replaced at
        	// every place it occurs.
        	String dayText = context.getResources().getString(R.string.gamesDay)
        			 	  .replace("{0}", Integer.toString(getGame(position).type))
        			 	  .replace("{1}", startDay)
        			 	  .replace("{2}", hourFormat.format(startCalendar.getTime()))
        			 	  .replace("{3}", endDay);
        	
        	holder.dayOfWeek.setText(dayText);
        }
        else {
        	// GONE also drops the header's space, so rows in the middle of a day block sit
        	// directly under each other.
        	holder.header.setVisibility(View.GONE);
        }
        
        // The array lets one loop index fill slots 0 to 4 in order for player 1.
        ImageView[] starSlot1 = {holder.star1Slot0, holder.star1Slot1, holder.star1Slot2, holder.star1Slot3, holder.star1Slot4};
        // the second player's stars fill from the opposite side
        ImageView[] starSlot2 = {holder.star2Slot4, holder.star2Slot3, holder.star2Slot2, holder.star2Slot1, holder.star2Slot0};
        
        // When player1 is null, the name and stars are left as they are in this binding.
        if(games.get(position).player1 != null) {
        	holder.userName1.setText(games.get(position).player1.name);
        	// rating
        	int bars = Integer.parseInt(games.get(position).player1.rank.substring(1));
                         
            // The rank has to be one letter followed by an integer, because the digits after the
            // first character go to Integer.parseInt, which throws on anything else. For "C3" the
            // letter picks the C star image and 3 bars fill slots 0 to 2. Slots 3 and 4 are hidden
            // but keep their layout space.
            switch(games.get(position).player1.rank.substring(0, 1)) {
            	case "N":
            		for(int i = 0; i < 5; i++) {
            			// Bars are clamped by the loop itself: a value above 5 fills all five
            			// slots, and zero or below fills none.
            			if(i < bars) {
            				starSlot1[i].setVisibility(View.VISIBLE);
            				starSlot1[i].setImageResource(R.drawable.img_star_n_50);
            			}
            			else {
            				starSlot1[i].setVisibility(View.INVISIBLE);
            				starSlot1[i].setImageResource(R.drawable.img_star_no_50);
            			}
            		}
            		
            		// Only for the N letter, a rank with 0 bars still shows slot 0 with the empty
            		// star image, so "N0" displays one outline star instead of a blank area.
            		if(bars == 0) {
            			starSlot1[0].setVisibility(View.VISIBLE);
        				starSlot1[0].setImageResource(R.drawable.img_star_no_50);
            		}
            		
            		break;

            	case "C":
            		for(int i = 0; i < 5; i++) {
            			if(i < bars) {
            				starSlot1[i].setVisibility(View.VISIBLE);
            				starSlot1[i].setImageResource(R.drawable.img_star_c_50);
            			}
            			else {
            				starSlot1[i].setVisibility(View.INVISIBLE);
            				starSlot1[i].setImageResource(R.drawable.img_star_no_50);
            			}
            		}
            		break;

            	case "A":
            		for(int i = 0; i < 5; i++) {
            			if(i < bars) {
            				starSlot1[i].setVisibility(View.VISIBLE);
            				starSlot1[i].setImageResource(R.drawable.img_star_a_50);
            			}
            			else {
            				starSlot1[i].setVisibility(View.INVISIBLE);
            				starSlot1[i].setImageResource(R.drawable.img_star_no_50);
            			}
            		}
            		break;

            	case "E":
            		for(int i = 0; i < 5; i++) {
            			if(i < bars) {
            				starSlot1[i].setVisibility(View.VISIBLE);
            				starSlot1[i].setImageResource(R.drawable.img_star_e_50);
            			}
            			else {
            				starSlot1[i].setVisibility(View.INVISIBLE);
            				starSlot1[i].setImageResource(R.drawable.img_star_no_50);
            			}
            		}
            		break;

            	case "G":
            		for(int i = 0; i < 5; i++) {
            			if(i < bars) {
            				starSlot1[i].setVisibility(View.VISIBLE);
            				starSlot1[i].setImageResource(R.drawable.img_star_g_50);
            			}
            			else {
            				starSlot1[i].setVisibility(View.INVISIBLE);
            				starSlot1[i].setImageResource(R.drawable.img_star_no_50);
            			}
            		}
            		break;
            }              
        }
        
        // Player 2's rank is drawn the same way as player 1's, through starSlot2, so index i lands
        // on the view imgStar i2.
        if(games.get(position).player2 != null) {
        	holder.userName2.setText(games.get(position).player2.name);
        	// rating
        	int bars = Integer.parseInt(games.get(position).player2.rank.substring(1));
                         
            switch(games.get(position).player2.rank.substring(0, 1)) {
            	case "N":
            		for(int i = 0; i < 5; i++) {
            			if(i < bars) {
            				starSlot2[i].setVisibility(View.VISIBLE);
            				starSlot2[i].setImageResource(R.drawable.img_star_n_50);
            			}
            			else {
            				starSlot2[i].setVisibility(View.INVISIBLE);
            				starSlot2[i].setImageResource(R.drawable.img_star_no_50);
            			}
            		}
            		
            		// As for player 1, "N0" shows one empty star, here in starSlot2[0].
            		if(bars == 0) {
            			starSlot2[0].setVisibility(View.VISIBLE);
        				starSlot2[0].setImageResource(R.drawable.img_star_no_50);
            		}
            		break;

            	case "C":
            		for(int i = 0; i < 5; i++) {
            			if(i < bars) {
            				starSlot2[i].setVisibility(View.VISIBLE);
            				starSlot2[i].setImageResource(R.drawable.img_star_c_50);
            			}
            			else {
            				starSlot2[i].setVisibility(View.INVISIBLE);
            				starSlot2[i].setImageResource(R.drawable.img_star_no_50);
            			}
            		}
            		break;

            	case "A":
            		for(int i = 0; i < 5; i++) {
            			if(i < bars) {
            				starSlot2[i].setVisibility(View.VISIBLE);
            				starSlot2[i].setImageResource(R.drawable.img_star_a_50);
            			}
            			else {
            				starSlot2[i].setVisibility(View.INVISIBLE);
            				starSlot2[i].setImageResource(R.drawable.img_star_no_50);
            			}
            		}
            		break;

            	case "E":
            		for(int i = 0; i < 5; i++) {
            			if(i < bars) {
            				starSlot2[i].setVisibility(View.VISIBLE);
            				starSlot2[i].setImageResource(R.drawable.img_star_e_50);
            			}
            			else {
            				starSlot2[i].setVisibility(View.INVISIBLE);
            				starSlot2[i].setImageResource(R.drawable.img_star_no_50);
            			}
            		}
            		break;

            	case "G":
            		for(int i = 0; i < 5; i++) {
            			if(i < bars) {
            				starSlot2[i].setVisibility(View.VISIBLE);
            				starSlot2[i].setImageResource(R.drawable.img_star_g_50);
            			}
            			else {
            				starSlot2[i].setVisibility(View.INVISIBLE);
            				starSlot2[i].setImageResource(R.drawable.img_star_no_50);
            			}
            		}
            		break;
            }
        
        	// The separator is shown first and then hidden when the next row opens a new day
        	// block, because that row's header already divides the blocks. On the last row
        	// getGame(position + 1) is null, so the separator stays visible.
        	holder.separator.setVisibility(View.VISIBLE);
        	
        	GroupGame nextGame = getGame(position + 1);
        	if(nextGame != null && nextGame.firstOfType) {
        		holder.separator.setVisibility(View.GONE);
        	}
        }
        
        // avatar
        String url;
        // Ids beginning with "bot" take their avatar address from getBotAvatarUrl. All other ids
        // use getAvatarUrl. A missing player loads no address, so the placeholder avatar shows.
        if(getGame(position).player1 == null) {
        	url = null;
        }
        else if(getGame(position).player1.playerId.startsWith("bot")) {
        	url = Globals.getBotAvatarUrl(getGame(position).player1.playerId);
        }
        else {
        	url = Globals.getAvatarUrl(getGame(position).player1.playerId);
        }
        
        // fit() waits for the avatar view to be measured and resizes the image to it, and
        // centerCrop() fills that size by cropping. The same img_avatar drawable serves both while
        // loading and on error.
        RequestCreator request = Picasso.with(this.context).load(url);
        request.fit();
        request.centerCrop().error(R.drawable.img_avatar).placeholder(R.drawable.img_avatar).into(holder.avatar1);
        
        if(getGame(position).player2 == null) {
        	url = null;
        }
        else if(getGame(position).player2.playerId.startsWith("bot")) {
        	url = Globals.getBotAvatarUrl(getGame(position).player2.playerId);
        }
        else {
        	url = Globals.getAvatarUrl(getGame(position).player2.playerId);
        }
        
        // The request builder is replaced for player 2 with the same scaling and fallback images
        // as for player 1.
        request = Picasso.with(this.context).load(url);
        request.fit();
        request.centerCrop().error(R.drawable.img_avatar).placeholder(R.drawable.img_avatar).into(holder.avatar2);
        
        // These defaults are reset on every binding before the branches below. A recycled row
        // would otherwise keep the score, progress text, icon or highlight of the position it
        // showed before.
        holder.nrqDone1.setVisibility(View.INVISIBLE);
        holder.nrqDone2.setVisibility(View.INVISIBLE);
        holder.score.setVisibility(View.GONE);
        holder.progressIcon.setVisibility(View.GONE);
        holder.mainCell.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        
        // Rows with a type above currentRound fall through to the blocked icon. A lower
        // type is a past round, and an equal one is the current round.
        if(getGame(position).type <= this.currentRound) {
            // A past round always shows the score, whatever the score values are.
            if(getGame(position).type < this.currentRound) {
            	holder.score.setVisibility(View.VISIBLE);
            	// The two scores are joined without padding, so 1 and 5 show as "1:5".
            	String scoreText = Integer.toString(getGame(position).score1) + ":" + Integer.toString(getGame(position).score2);
            	holder.score.setText(scoreText);
            	
            	// The row is highlighted when the current user plays on either side. Each side is
            	// checked for null first, so a missing player is simply skipped.
            	if((getGame(position).player1 != null && getGame(position).player1.playerId.equals(Globals.getInstance().getUserPlayerID())) ||
            	   (getGame(position).player2 != null && getGame(position).player2.playerId.equals(Globals.getInstance().getUserPlayerID()))) {
            		holder.mainCell.setBackgroundColor(ContextCompat.getColor(context, R.color.groupCurrentRow));
            	}
            }
            else {
            	// current round
            	if(getGame(position).score1 > 0 || getGame(position).score2 > 0) {
            		// round finished
            		holder.score.setVisibility(View.VISIBLE);
                	// For the current round a nonzero score on either side counts as finished. A
                	// 0:0 game therefore falls into the not-finished branch and shows no score.
                	String scoreText = Integer.toString(getGame(position).score1) + ":" + Integer.toString(getGame(position).score2);
                	holder.score.setText(scoreText);
                	
                	if((getGame(position).player1 != null && getGame(position).player1.playerId.equals(Globals.getInstance().getUserPlayerID())) ||
                	   (getGame(position).player2 != null && getGame(position).player2.playerId.equals(Globals.getInstance().getUserPlayerID()))) {
                		holder.mainCell.setBackgroundColor(ContextCompat.getColor(context, R.color.groupCurrentRow));
                	}
            	}
            	else {
            		// round not finished
            		if(getGame(position).active == false) {
            			// An inactive, unscored game of the current round shows only the progress
            			// image, with no progress count and no highlight.
            			holder.progressIcon.setVisibility(View.VISIBLE);
            			holder.progressIcon.setImageResource(R.drawable.img_grp_progress);
            		}
            		else {
            			holder.progressIcon.setVisibility(View.VISIBLE);
            			
            			// Progress text appears only on the current user's side, as progress over
            			// a fixed 20, so progress 7 shows "7/20" with the play icon. At 20 or more
            			// the done icon replaces it.
            			if(getGame(position).player1 != null && getGame(position).player1.playerId.equals(Globals.getInstance().getUserPlayerID())) {
                        	holder.nrqDone1.setVisibility(View.VISIBLE);
                        	String progressText = Integer.toString(getGame(position).progress) + "/" + Integer.toString(20);
                        	holder.nrqDone1.setText(progressText);
                        	
                        	if(getGame(position).progress < 20) {
                        		holder.progressIcon.setImageResource(R.drawable.img_grp_play);
                        	}
                        	else {
                        		holder.progressIcon.setImageResource(R.drawable.img_grp_done);
                        	}
                        	
                        	holder.mainCell.setBackgroundColor(ContextCompat.getColor(context, R.color.groupCurrentRow));
                        }
                        else {
                        	// Player 2 is checked only when the user is not player 1. The result
                        	// is written to nrqDone2, using the same 20-question limit and the
                        	// same icons.
                        	if(getGame(position).player2 != null && getGame(position).player2.playerId.equals(Globals.getInstance().getUserPlayerID())) {
                        		holder.nrqDone2.setVisibility(View.VISIBLE);
                            	String progressText = Integer.toString(getGame(position).progress) + "/" + Integer.toString(20);
                            	holder.nrqDone2.setText(progressText);
                            	
                            	if(getGame(position).progress < 20) {
                            		holder.progressIcon.setImageResource(R.drawable.img_grp_play);
                            	}
                            	else {
                            		holder.progressIcon.setImageResource(R.drawable.img_grp_done);
                            	}
                            	
                            	holder.mainCell.setBackgroundColor(ContextCompat.getColor(context, R.color.groupCurrentRow));
                    		}
                        }
            		}
            	}
            }
        }
        else {
        	// A type above currentRound is a round not yet open. It shows the blocked icon and no
        	// score or progress.
        	holder.progressIcon.setVisibility(View.VISIBLE);
			holder.progressIcon.setImageResource(R.drawable.img_grp_blocked);
        }
        
        return rowView;
    }
    
    /**
     * Set margins for a View.
     */
    private static void setMargins(View v, int left, int top, int right) {
    	// The bottom margin is always set to 0. The params are tested against each layout type in
    	// turn, and the first one that matches receives the margins.
    	ViewGroup.LayoutParams params = v.getLayoutParams();

    	if(params instanceof LinearLayout.LayoutParams) {
    		((LinearLayout.LayoutParams)params).setMargins(left, top, right, 0);
    	}
    	else {
    		if(params instanceof RelativeLayout.LayoutParams) {
    			((RelativeLayout.LayoutParams)params).setMargins(left, top, right, 0);
    		}
    		else {
    			if(params instanceof FrameLayout.LayoutParams) {
    				((FrameLayout.LayoutParams)params).setMargins(left, top, right, 0);
    			}
    			else {
    				if(params instanceof GridLayout.LayoutParams) {
    					((GridLayout.LayoutParams)params).setMargins(left, top, right, 0);
    				}
    				else {
    					((LinearLayout.LayoutParams)params).setMargins(left, top, right, 0);
    				}
    			}
    		}
    	}
	}
    
    /**
     * Find a particular view in the current row.
     */
    private View findView(int resourceId) {
    	// The search runs in rowView, so this only works during inflation in getView, after
    	// rowView has been set to the new row.
    	return rowView.findViewById(resourceId);
    }
}
