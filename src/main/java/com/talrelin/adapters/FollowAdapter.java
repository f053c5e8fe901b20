/*
 * Lists follow entries as ListView rows, one inflated row layout per entry. getView inflates a row
 * only when no recycled view is passed in. It then scales that row's sizes and margins through
 * ScreenUtils and caches its child views in a ViewHolder stored as the row's tag. Every call then
 * rebinds the name, the cups or the add-user button, the avatar and the rank stars for the given
 * index. The add-user and delete buttons carry their row index as a tag, so onClick can hand that
 * index to the FollowActionListener. removeAt and addFollowers change the FollowList given to the
 * constructor in place and then refresh the list.
 */
package com.talrelin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.talrelin.classes.Globals;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.intrebari.cultura.generala.R;
import com.talrelin.view.RoundedImageView;

/**
 * The adapter is the click listener for every row, so onClick must work out the row from the
 * clicked view's tag, never from a field.
 */
public final class FollowAdapter extends BaseAdapter implements View.OnClickListener
{
	/**
	 * Both callbacks receive the index the row was last bound to, which is read back from the
	 * button tag that getView sets on each bind.
	 */
	public interface FollowActionListener
	{
		void onDelete(int position);
		void onAddUser(int position);
	};

	/**
	 * The caller shares this object, and removeAt and addFollowers change its entries list
	 * directly. A null list makes getCount report zero rows.
	 */
	private Globals.FollowList list;

	/**
	 * This is reassigned on every getView call, reused rows included, so it only ever refers to
	 * the row returned last.
	 */
	private View rootView;

	/**
	 * The view fields from here to deleteButton are assigned only when a new row is inflated, then
	 * copied into that row's ViewHolder, and all binding code reads the holder.
	 */
	private RelativeLayout mainLayout;
	private RoundedImageView avatarImage;
	private RelativeLayout middleLayout;
	private TextView nameText;
	private TextView rankText;
	private LinearLayout starsLayout;
	private ImageView starImage1;
	private ImageView starImage2;
	private ImageView starImage3;
	private ImageView starImage4;
	private ImageView starImage5;
	private ImageView cupsImage;
	private TextView cupsText;

	private RelativeLayout rightLayout;
	private ImageButton addUserButton;
	private RelativeLayout deleteLayout;
	private Button deleteButton;

	/**
	 * True selects the following-tab layout, which shows the cup views and hides the add-user
	 * button. False (the add-follower tab) hides the cups and shows the add-user button.
	 */
	private boolean isFollowView = true;

	private Context context;
	/**
	 * This may be null. onClick checks it before forwarding and otherwise does nothing.
	 */
	private FollowActionListener listener;

	public FollowAdapter(Globals.FollowList data, Context context, FollowActionListener listener,
		boolean isFollowerTab)
	{
		this.list = data;
		this.context = context;
		this.listener = listener;
		this.isFollowView = isFollowerTab;
	}

	/**
	 * Sets all four margins by casting the view's layout params to the concrete type its parent
	 * uses. RelativeLayout, FrameLayout and GridLayout params are each handled and return early.
	 * Any other type, LinearLayout params included, reaches the final cast to
	 * LinearLayout.LayoutParams. The existing params object is changed in place, so the view must
	 * already have params.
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

	/**
	 * An index outside 0..getCount()-1 is ignored without throwing. For a valid index, later
	 * entries shift down by one, and notifyDataSetChanged makes the list rebind, which also
	 * refreshes the index tags on the buttons.
	 */
	public void removeAt(int index)
	{
		if (index >= 0 && index < getCount()) {
			list.entries.remove(index);
			notifyDataSetChanged();
		}
	}

	/**
	 * Appends every entry of followers after the current ones, keeping their order. The count only
	 * decides whether to notify, so an empty followers list adds nothing and causes no refresh.
	 */
	public void addFollowers(final Globals.FollowList followers)
	{
		int count = 0;
		for (final Globals.FollowList.FollowEntry entry : followers.entries) {
			list.entries.add(entry);
			count ++;
		}
		if (0 < count) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Returns null for any index outside the list, and so for every index when the list is null.
	 */
	public Globals.FollowList.FollowEntry getFollowerAt(final int index)
	{
		if (0 <= index && index < getCount()) {
			return list.entries.get(index);
		}
		return null;
	}

	@Override
	public int getCount()
	{
		if (null != list) {
			return list.entries.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position)
	{
		// result should be used only for position param if it's >=0 && <listSize
		return getFollowerAt(position);
	}

	/**
	 * Ids are positions, so an entry's id changes after removeAt. An out-of-range position yields
	 * -1.
	 */
	@Override
	public long getItemId(int position)
	{
		if (position >= 0 && position < getCount()) {
			return position; // we use as id the position
		}
		return -1;
	}

	@Override
	public View getView(final int index, View convertView, final ViewGroup parent)
	{
		// The fields hold only the most recently inflated row, so per-row data must go through the
		// holder.
		rootView = convertView;
		ViewHolder holder;

		// A new row is inflated only when the ListView has no recycled view to offer. All one-time
		// sizing, margins and listener wiring happen in this branch.
		if (null == rootView) { // not inflated ?
			final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rootView = inflater.inflate(R.layout.adp_follow_adapter, parent, false);

			mainLayout = (RelativeLayout) rootView.findViewById(R.id.lyFollowAdapterMain);
			// Every size, padding and margin in this branch goes through ScreenUtils with the
			// context, zero values included, so each inflated row gets identical converted values.
			final int mainLayoutPaddingTopOrBottom = ScreenUtils.toScaledPxInt(10.0F, context);
			mainLayout.setPadding(0, mainLayoutPaddingTopOrBottom, 0, mainLayoutPaddingTopOrBottom);
			avatarImage = (RoundedImageView) rootView.findViewById(R.id.imgAvatar);
			avatarImage.getLayoutParams().width = ScreenUtils.toScaledPxInt(60.0F, context);
			avatarImage.getLayoutParams().height = ScreenUtils.toScaledPxInt(60.0F, context);
			final int avatarImageMarginRight = ScreenUtils.toScaledPxInt(15.0F, context);
			setMargins(avatarImage, 0, 0, avatarImageMarginRight, 0);
			middleLayout = (RelativeLayout) rootView.findViewById(R.id.lyMiddle);
			nameText = (TextView) rootView.findViewById(R.id.txtNameMe);
			nameText.setTextSize(ScreenUtils.toScaledPx(21.0F, context));
			rankText = (TextView) rootView.findViewById(R.id.txtRankMe);
			rankText.setTextSize(ScreenUtils.toScaledPx(18.0F, context));
			starsLayout = (LinearLayout) rootView.findViewById(R.id.lyStars);
			final int starsLayoutMarginLeft = ScreenUtils.toScaledPxInt(0.0F, context);
			final int starsLayoutMarginRight = ScreenUtils.toScaledPxInt(10.0F, context);
			setMargins(starsLayout, starsLayoutMarginLeft, 0, starsLayoutMarginRight, 0);
			starImage1 = (ImageView) rootView.findViewById(R.id.imgStar1);
			starImage1.getLayoutParams().width = ScreenUtils.toScaledPxInt(18.0F, context);
			starImage1.getLayoutParams().height = ScreenUtils.toScaledPxInt(18.0F, context);
			final int starImage1Margin = ScreenUtils.toScaledPxInt(2.0F, context);
			setMargins(starImage1, starImage1Margin, starImage1Margin, starImage1Margin,
				starImage1Margin);
			starImage2 = (ImageView) rootView.findViewById(R.id.imgStar2);
			starImage2.getLayoutParams().width = ScreenUtils.toScaledPxInt(18.0F, context);
			starImage2.getLayoutParams().height = ScreenUtils.toScaledPxInt(18.0F, context);
			final int starImage2Margin = ScreenUtils.toScaledPxInt(2.0F, context);
			setMargins(starImage2, starImage2Margin, starImage2Margin, starImage2Margin,
				starImage2Margin);
			starImage3 = (ImageView) rootView.findViewById(R.id.imgStar3);
			starImage3.getLayoutParams().width = ScreenUtils.toScaledPxInt(18.0F, context);
			starImage3.getLayoutParams().height = ScreenUtils.toScaledPxInt(18.0F, context);
			final int starImage3Margin = ScreenUtils.toScaledPxInt(2.0F, context);
			setMargins(starImage3, starImage3Margin, starImage3Margin, starImage3Margin,
				starImage3Margin);
			starImage4 = (ImageView) rootView.findViewById(R.id.imgStar4);
			starImage4.getLayoutParams().width = ScreenUtils.toScaledPxInt(18.0F, context);
			starImage4.getLayoutParams().height = ScreenUtils.toScaledPxInt(18.0F, context);
			final int starImage4Margin = ScreenUtils.toScaledPxInt(2.0F, context);
			setMargins(starImage4, starImage4Margin, starImage4Margin, starImage4Margin,
				starImage4Margin);
			starImage5 = (ImageView) rootView.findViewById(R.id.imgStar5);
			starImage5.getLayoutParams().width = ScreenUtils.toScaledPxInt(18.0F, context);
			starImage5.getLayoutParams().height = ScreenUtils.toScaledPxInt(18.0F, context);
			final int starImage5Margin = ScreenUtils.toScaledPxInt(2.0F, context);
			setMargins(starImage5, starImage5Margin, starImage5Margin, starImage5Margin,
				starImage5Margin);
			cupsImage = (ImageView) rootView.findViewById(R.id.imgCups);
			cupsImage.getLayoutParams().width = ScreenUtils.toScaledPxInt(30.0F, context);
			cupsImage.getLayoutParams().height = ScreenUtils.toScaledPxInt(30.0F, context);
			cupsText = (TextView) rootView.findViewById(R.id.txtCups);
			cupsText.setTextSize(ScreenUtils.toScaledPx(20.0F, context));
			final int cupsTextMarginLeft = ScreenUtils.toScaledPxInt(10.0F, context);
			final int cupsTextMarginRight = ScreenUtils.toScaledPxInt(20.0F, context);
			setMargins(cupsText, cupsTextMarginLeft, 0, cupsTextMarginRight, 0);
			rightLayout = (RelativeLayout) rootView.findViewById(R.id.lyRight);
			addUserButton = (ImageButton) rootView.findViewById(R.id.btnAddUser);
			addUserButton.getLayoutParams().width = ScreenUtils.toScaledPxInt(40.0F, context);
			addUserButton.getLayoutParams().height = ScreenUtils.toScaledPxInt(40.0F, context);
			final int addUserButtonPadding = ScreenUtils.toScaledPxInt(0.0F, context);
			addUserButton.setPadding(addUserButtonPadding, addUserButtonPadding, addUserButtonPadding,
				addUserButtonPadding);
			final int addUserButtonMargin = ScreenUtils.toScaledPxInt(0.0F, context);
			setMargins(addUserButton, addUserButtonMargin, addUserButtonMargin, addUserButtonMargin,
				addUserButtonMargin);

			deleteLayout = (RelativeLayout) rootView.findViewById(R.id.lyFollowDelete);
			deleteButton = (Button) rootView.findViewById(R.id.btnFollowDelete);
			deleteButton.setTextSize(ScreenUtils.toScaledPx(21.0F, context));
			deleteButton.setPadding(ScreenUtils.toScaledPxInt(30.0F, context), 0,
				ScreenUtils.toScaledPxInt(30.0F, context), 0);

			// The holder keeps references to this row's own views, so a recycled row is rebound
			// through them without calling findViewById again.
			holder = new ViewHolder();
			holder.avatarImage = avatarImage;
			holder.nameText = nameText;
			holder.rankText = rankText;
			holder.starImage1 = starImage1;
			holder.starImage2 = starImage2;
			holder.starImage3 = starImage3;
			holder.starImage4 = starImage4;
			holder.starImage5 = starImage5;
			holder.cupsImage = cupsImage;
			holder.cupsText = cupsText;
			holder.addUserButton = addUserButton;
			holder.deleteButton = deleteButton;

			// Listeners are attached once per inflated row. The per-row index they need comes from
			// the tags that are reset below on every bind.
			holder.addUserButton.setOnClickListener(this);
			holder.deleteButton.setOnClickListener(this);

			rootView.setTag(holder);
		} else {
			holder = (ViewHolder) rootView.getTag();
		}

		// Tags are rewritten on every bind because a recycled row may last have shown another
		// index. onClick reads them back as Integer.
		holder.position = index;
		holder.addUserButton.setTag(Integer.valueOf(index));
		holder.deleteButton.setTag(Integer.valueOf(index));

		// The order matters for filling: stars[i] gets a lit image when i is below the star count.
		final ImageView[] stars = { holder.starImage1, holder.starImage2, holder.starImage3,
			holder.starImage4, holder.starImage5 };
		// The index comes from the ListView and lies within getCount(), so fdata is an entry of
		// the list.
		final Globals.FollowList.FollowEntry fdata = getFollowerAt(index);

		// me
		holder.nameText.setText(fdata.name);
		// The rank text is cleared on each bind, because the rank appears only as star images.
		holder.rankText.setText("");
		// Visibility is set in both branches because a recycled row keeps whatever the previous
		// bind left.
		if (isFollowView) {
			holder.cupsText.setVisibility(View.VISIBLE);
			holder.cupsImage.setVisibility(View.VISIBLE);
			holder.addUserButton.setVisibility(View.GONE);
			holder.cupsText.setText(Integer.toString(fdata.cups));
		} else {
			holder.cupsText.setVisibility(View.GONE);
			holder.cupsImage.setVisibility(View.GONE);
			holder.addUserButton.setVisibility(View.VISIBLE);
		}

		// The avatar URL is built from the player id. The default avatar shows while loading and
		// on failure, and fit with centerCrop scales the image to the view's bounds.
		final RequestCreator imgReq = Picasso.with(context).load(Globals.getAvatarUrl(fdata.playerId));
		imgReq.fit();
		imgReq.centerCrop().error(R.drawable.img_avatar).placeholder(R.drawable.img_avatar).into(holder.avatarImage);

		// rank is a category letter followed by the number of stars
		final int starCount = Integer.parseInt(fdata.rank.substring(1));

		// For example, rank "C3" gives starCount 3 and category "C": stars 0 to 2 get the C image
		// and stars 3 and 4 the empty image. A star count of 5 or more fills all five. A letter
		// with no case falls to default and leaves the five images as they were.
		switch (fdata.rank.substring(0, 1)) {
			case "N":
				for (int i = 0; i < 5; i++) {
					if (i < starCount) {
						stars[i].setImageResource(R.drawable.img_star_n_50);
					} else {
						stars[i].setImageResource(R.drawable.img_star_no_50);
					}
				}

				if (starCount == 0) {
					stars[0].setImageResource(R.drawable.img_star_no_50);
				}
				break;

			case "C":
				for (int i = 0; i < 5; i++) {
					if (i < starCount) {
						stars[i].setImageResource(R.drawable.img_star_c_50);
					} else {
						stars[i].setImageResource(R.drawable.img_star_no_50);
					}
				}
				break;

			case "A":
				for (int i = 0; i < 5; i++) {
					if (i < starCount) {
						stars[i].setImageResource(R.drawable.img_star_a_50);
					} else {
						stars[i].setImageResource(R.drawable.img_star_no_50);
					}
				}
				break;

			case "E":
				for (int i = 0; i < 5; i++) {
					if (i < starCount) {
						stars[i].setImageResource(R.drawable.img_star_e_50);
					} else {
						stars[i].setImageResource(R.drawable.img_star_no_50);
					}
				}
				break;

			case "G":
				for (int i = 0; i < 5; i++) {
					if (i < starCount) {
						stars[i].setImageResource(R.drawable.img_star_g_50);
					} else {
						stars[i].setImageResource(R.drawable.img_star_no_50);
					}
				}
				break;

			default:
				break;
		}

		// The delete layout is hidden on every bind, so a recycled row never carries it over from
		// another entry. Taps on the layout itself also go to onClick, which hides it.
		rootView.findViewById(R.id.lyFollowDelete).setVisibility(View.GONE);
		rootView.findViewById(R.id.lyFollowDelete).setOnClickListener(this);

		// Asks for a new layout pass after this bind changed visibilities and images in the row.
		rootView.requestLayout();

		return rootView;
	}

	/**
	 * Each inflated row has one holder, stored as the row's tag. position mirrors the index last
	 * bound, while onClick takes its index from the button tags.
	 */
	final class ViewHolder
	{
		int position;
		RoundedImageView avatarImage;
		TextView nameText;
		TextView rankText;
		ImageView starImage1;
		ImageView starImage2;
		ImageView starImage3;
		ImageView starImage4;
		ImageView starImage5;
		ImageView cupsImage;
		TextView cupsText;
		ImageButton addUserButton;
		Button deleteButton;
	}

	@Override
	public void onClick(final View v)
	{
		// The view id selects which control was tapped, and the row index always comes from the
		// tag set in getView.
		switch (v.getId()) {
			case R.id.btnAddUser: {
				int index = ((Integer) v.getTag()).intValue();
				if (null != listener) {
					listener.onAddUser(index);
				}
			}
				break;
			// First hides the button's parent view, then reports the index. This adapter does not
			// change the list here; removing the entry is left to the listener, for example
			// through removeAt.
			case R.id.btnFollowDelete: {
				((View) v.getParent()).setVisibility(View.GONE);
				int index = ((Integer) v.getTag()).intValue();
				if (null != listener) {
					listener.onDelete(index);
				}
			}
				break;
			// A tap on the delete layout outside its button only hides it, with no callback.
			case R.id.lyFollowDelete:
				v.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}

}
