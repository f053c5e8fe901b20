/*
 * Shows one row per domain comparing "me" and "fw" scores for level and cups. The constructor
 * scans all entries once to fix one scale for level bars and one for cup bars, so every row's bars
 * are sized against the same maxima. getView inflates and sizes a row only when no recycled view
 * is given, and caches its views in a RowHolder. It then resolves the domain by id for its name
 * and image, fills in the four numbers, sets the bar weights and picks a face from which side
 * leads.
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
import com.talrelin.view.RoundedImageView;

public final class FollowDetailsAdapter extends BaseAdapter
{
	/**
	 * The constructor reads this to compute the scales, and getView looks up entries in it by
	 * position.
	 */
	public Globals.DomainStats data;

	/**
	 * Both scales are set only in the constructor, so replacing or changing data later keeps the
	 * old values. Each scale is at least 5, so the bar divisions never divide by zero.
	 */
	public int maxLevelScale;
	public int maxCupScale;

	private View rootView;

	private TextView domainName;
	private RoundedImageView domainImage;

	private LinearLayout middleLayout;
	private ImageView levelIcon;
	private TextView levelMeText;
	private TextView levelFwText;
	private FrameLayout levelMeBar;
	private FrameLayout levelFwBar;
	private ImageView cupIcon;
	private TextView cupMeText;
	private TextView cupFwText;
	private FrameLayout cupMeBar;
	private FrameLayout cupFwBar;
	private ImageView smileyIcon;

	private Context context;

	public FollowDetailsAdapter(Globals.DomainStats data, Context context)
	{
		this.data = data;
		this.context = context;

		// Both maxima start at -1, so an empty entry list leaves them at -1 and gives scales of 5.
		int maxCups = -1;
		int maxLevel = -1;
		for (Globals.DomainStats.DomainEntry row : data.entries) {
			maxCups = meOrFwMax(row.cupMe, row.cupFw, maxCups);
			maxLevel = meOrFwMax(row.levelMe, row.levelFw, maxLevel);
		}

		// round the maxima up to the next multiple of 5
		final int step = 5;
		// The result is always above the maximum. 12 gives (12/5+1)*5 = 15 and 15 gives 20. -1
		// gives (0+1)*5 = 5, because integer division truncates toward zero.
		maxLevelScale = (maxLevel / step + 1) * step;
		maxCupScale = (maxCups / step + 1) * step;
	}

	/**
	 * Folds one row's two scores into the running maximum. The nesting order of the max calls does
	 * not change the result.
	 */
	private int meOrFwMax(int scoreMe, int scoreFw, int currentMax)
	{
		return Math.max(scoreFw, Math.max(scoreMe, currentMax));
	}

	/**
	 * Returns null outside 0..getCount()-1. getView calls this many times per row with the same
	 * index.
	 */
	private Globals.DomainStats.DomainEntry getRow(final int index)
	{
		if (0 <= index && index < getCount()) {
			return data.entries.get(index);
		}
		return null;
	}

	@Override
	public int getCount()
	{
		if (null == data) {
			return 0;
		}
		return data.entries.size();
	}

	@Override
	public Object getItem(final int index)
	{
		return getRow(index);
	}

	@Override
	public long getItemId(final int index)
	{
		// Ids are the positions themselves, or -1 when out of range.
		if (0 <= index && index < getCount()) {
			return index;
		}
		return -1;
	}

	@Override
	public View getView(final int index, View convertView, final ViewGroup parent)
	{
		rootView = convertView;
		RowHolder holder;

		// Inflation, sizing and holder setup run once per new row, and recycled rows go straight
		// to binding.
		if (null == rootView) { // not inflated ?
			final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rootView = inflater.inflate(R.layout.adp_follow_details, parent, false);

			domainName = (TextView) rootView.findViewById(R.id.txtDomainName);
			domainName.setTextSize(ScreenUtils.toScaledPx(18.0F, context));
			domainImage = (RoundedImageView) rootView.findViewById(R.id.imgDomain);
			domainImage.getLayoutParams().width = ScreenUtils.toScaledPxInt(50.0F, context);
			domainImage.getLayoutParams().height = ScreenUtils.toScaledPxInt(50.0F, context);
			final int domainImageMargin = ScreenUtils.toScaledPxInt(10.0F, context);
			setMargins(domainImage, domainImageMargin, domainImageMargin, domainImageMargin,
				domainImageMargin);

			middleLayout = (LinearLayout) rootView.findViewById(R.id.lyMiddle);
			levelIcon = (ImageView) rootView.findViewById(R.id.imgLevelIcon);
			levelIcon.getLayoutParams().width = ScreenUtils.toScaledPxInt(26.0F, context);
			levelIcon.getLayoutParams().height = ScreenUtils.toScaledPxInt(26.0F, context);
			final int levelIconMarginRight = ScreenUtils.toScaledPxInt(5.0F, context);
			setMargins(levelIcon, 0, 0, levelIconMarginRight, 0);
			levelMeText = (TextView) rootView.findViewById(R.id.txtLevelMe);
			levelMeText.setTextSize(ScreenUtils.toScaledPx(12.0F, context));
			levelFwText = (TextView) rootView.findViewById(R.id.txtLevelFw);
			levelFwText.setTextSize(ScreenUtils.toScaledPx(12.0F, context));
			levelMeBar = (FrameLayout) rootView.findViewById(R.id.vLevelMe);
			levelFwBar = (FrameLayout) rootView.findViewById(R.id.vLevelFw);
			cupIcon = (ImageView) rootView.findViewById(R.id.imgCupIcon);
			cupIcon.getLayoutParams().width = ScreenUtils.toScaledPxInt(26.0F, context);
			cupIcon.getLayoutParams().height = ScreenUtils.toScaledPxInt(26.0F, context);
			final int cupIconMarginRight = ScreenUtils.toScaledPxInt(5.0F, context);
			setMargins(cupIcon, 0, 0, cupIconMarginRight, 0);
			cupMeText = (TextView) rootView.findViewById(R.id.txtCupMe);
			cupMeText.setTextSize(ScreenUtils.toScaledPx(12.0F, context));
			cupFwText = (TextView) rootView.findViewById(R.id.txtCupFw);
			cupFwText.setTextSize(ScreenUtils.toScaledPx(12.0F, context));
			cupMeBar = (FrameLayout) rootView.findViewById(R.id.vCupMe);
			cupFwBar = (FrameLayout) rootView.findViewById(R.id.vCupFw);
			smileyIcon = (ImageView) rootView.findViewById(R.id.imgSmiley);
			smileyIcon.getLayoutParams().width = ScreenUtils.toScaledPxInt(30.0F, context);
			smileyIcon.getLayoutParams().height = ScreenUtils.toScaledPxInt(30.0F, context);
			final int smileyIconMarginLeft = ScreenUtils.toScaledPxInt(5.0F, context);
			setMargins(smileyIcon, smileyIconMarginLeft, 0, 0, 0);

			holder = new RowHolder();
			holder.domainName = domainName;
			holder.domainImage = domainImage;
			holder.levelIcon = levelIcon;
			holder.levelMeText = levelMeText;
			holder.levelFwText = levelFwText;
			holder.levelMeBar = levelMeBar;
			holder.levelFwBar = levelFwBar;
			holder.cupIcon = cupIcon;
			holder.cupMeText = cupMeText;
			holder.cupFwText = cupFwText;
			holder.cupMeBar = cupMeBar;
			holder.cupFwBar = cupFwBar;
			holder.smileyIcon = smileyIcon;

			// The RowHolder is stored as the row's tag, so a recycled view is rebound through its
			// own child views.
			rootView.setTag(holder);
		} else {
			holder = (RowHolder) rootView.getTag();
		}

		// domain image, level texts and cups texts
		final DbAdapter.Domain domain = Globals.getInstance().dbAdapter
			.findDomain(getRow(index).domainId);
		// The row's domainId is resolved through the shared DbAdapter. The domain's name becomes
		// the title, and its img value forms the image URL below.
		holder.domainName.setText(domain.name);
		// The img value becomes a .png URL. The no-image drawable shows while loading, and the
		// error drawable shows if the load fails.
		final RequestCreator imgReq = Picasso.with(context).load(
			"https://api.quiz.example/domains/" + domain.img + ".png");
		imgReq.fit();
		imgReq.centerCrop().error(R.drawable.img_error).placeholder(R.drawable.img_no_image_available)
			.into(holder.domainImage);
		holder.levelMeText.setText(Integer.toString(getRow(index).levelMe));
		holder.levelFwText.setText(Integer.toString(getRow(index).levelFw));
		holder.cupMeText.setText(Integer.toString(getRow(index).cupMe));
		holder.cupFwText.setText(Integer.toString(getRow(index).cupFw));

		// level-me bar
		LinearLayout.LayoutParams paramsDomainLevelMe = new LinearLayout.LayoutParams(holder.levelMeBar
			.getLayoutParams());
		// The weight is the value as a percentage of the level scale, floored at 1 so a zero score
		// still draws a sliver. With scale 15, levelMe 12 gives 100*12/15 = 80, and 0 gives 1.
		paramsDomainLevelMe.weight = Math.max(100
			* ((float) getRow(index).levelMe / (float) maxLevelScale), 1.0F);
		holder.levelMeBar.setLayoutParams(paramsDomainLevelMe);
		holder.levelMeBar.requestLayout();
		// level-fw bar
		LinearLayout.LayoutParams paramsDomainLevelFw = new LinearLayout.LayoutParams(holder.levelFwBar
			.getLayoutParams());
		paramsDomainLevelFw.weight = Math.max(100
			* ((float) getRow(index).levelFw / (float) maxLevelScale), 1.0F);
		holder.levelFwBar.setLayoutParams(paramsDomainLevelFw);
		holder.levelFwBar.requestLayout();
		// cups-me bar
		LinearLayout.LayoutParams paramsDomainCupMe = new LinearLayout.LayoutParams(holder.cupMeBar
			.getLayoutParams());
		// Cup bars use maxCupScale the same way, so cup bars and level bars are scaled
		// independently of each other.
		paramsDomainCupMe.weight = Math.max(100
			* ((float) getRow(index).cupMe / (float) maxCupScale), 1.0F);
		holder.cupMeBar.setLayoutParams(paramsDomainCupMe);
		holder.cupMeBar.requestLayout();
		// cups-fw bar
		LinearLayout.LayoutParams paramsDomainCupFw = new LinearLayout.LayoutParams(holder.cupFwBar
			.getLayoutParams());
		paramsDomainCupFw.weight = Math.max(100
			* ((float) getRow(index).cupFw / (float) maxCupScale), 1.0F);
		holder.cupFwBar.setLayoutParams(paramsDomainCupFw);
		holder.cupFwBar.requestLayout();

		// smiley
		int points = 0;
		// Cups and level each add 1 when "me" is higher and subtract 1 when "fw" is higher, and a
		// tie adds nothing, so points ends between -2 and 2.
		if (getRow(index).cupMe > getRow(index).cupFw) {
			points += 1;
		} else if (getRow(index).cupMe < getRow(index).cupFw) {
			points -= 1;
		}
		if (getRow(index).levelMe > getRow(index).levelFw) {
			points += 1;
		} else if (getRow(index).levelMe < getRow(index).levelFw) {
			points -= 1;
		}
		// For example, more cups but a lower level gives 1 - 1 = 0, and background resource 0 then
		// removes any face left from a previous bind.
		if (points > 0) {
			holder.smileyIcon.setBackgroundResource(R.drawable.img_face_happy_50);
		} else if (points < 0) {
			holder.smileyIcon.setBackgroundResource(R.drawable.img_face_sad_50);
		} else {
			holder.smileyIcon.setBackgroundResource(0);
		}

		return rootView;
	}

	/**
	 * The bars are held as plain Views because only their layout params change.
	 */
	final class RowHolder
	{
		TextView domainName;
		ImageView domainImage;

		ImageView levelIcon;
		TextView levelMeText;
		TextView levelFwText;
		View levelMeBar;
		View levelFwBar;

		ImageView cupIcon;
		TextView cupMeText;
		TextView cupFwText;
		View cupMeBar;
		View cupFwBar;

		ImageView smileyIcon;
	}

	/**
	 * Sets all four margins by casting to RelativeLayout, FrameLayout or GridLayout params when
	 * one of them matches. Any other params, LinearLayout ones included, go through the final cast
	 * to LinearLayout.LayoutParams.
	 */
	private static void setMargins(final View v, final int left, final int top, final int right,
		final int bottom)
	{
		final ViewGroup.LayoutParams params = v.getLayoutParams();
		if (!(params instanceof LinearLayout.LayoutParams)) {
			if (params instanceof RelativeLayout.LayoutParams) {
				RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) params;
				relativeParams.setMargins(left, top, right, bottom);
				return;
			}
			if (params instanceof FrameLayout.LayoutParams) {
				FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) params;
				frameParams.setMargins(left, top, right, bottom);
				return;
			}
			if (params instanceof GridLayout.LayoutParams) {
				GridLayout.LayoutParams gridParams = (GridLayout.LayoutParams) params;
				gridParams.setMargins(left, top, right, bottom);
				return;
			}
		}
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) params;
		linearParams.setMargins(left, top, right, bottom);
	}
}
