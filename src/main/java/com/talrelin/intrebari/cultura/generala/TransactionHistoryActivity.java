/*
 * Shows the user's profile header, a paged list of coin transactions and an optional banner ad.
 * onCreate sizes the views through ScreenUtils, then starts loadTransactions and updateRankStars.
 * Each of those shows a retry dialog when offline; otherwise it fetches data on a worker thread
 * and applies the result on the UI thread. Paging state lives in currentPage: the footer "more"
 * button raises it, loadTransactions replaces the list for page 1 and appends later pages, and an
 * error rolls the counter back. Tapping the rank text or the stars fetches the balance again and
 * shows a dialog with the rank name, star count and points.
 */
package com.talrelin.intrebari.cultura.generala;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.talrelin.adapters.TransactionAdapter;
import com.talrelin.classes.Globals;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.view.RoundedImageView;

public class TransactionHistoryActivity extends AppCompatActivity implements View.OnClickListener {

	private RoundedImageView avatarImage;

	private TextView userNameText;
	private TextView userLevelText;
	/**
	 * Five star slots, filled from the first onward by updateRankStars according to the count in
	 * the rank code.
	 */
	private ImageView starImage0;
	private ImageView starImage1;
	private ImageView starImage2;
	private ImageView starImage3;
	private ImageView starImage4;
	private LinearLayout starsContainer;

	private LinearLayout headerLayout;

	/**
	 * Created only when page 1 loads with status "ok"; later pages append to its transactions
	 * list, so they rely on it already existing.
	 */
	private TransactionAdapter adapter;

	private ActionBar actionBar;
	private ListView transactionsList;
	private TextView emptyListText;

	/**
	 * Built in code rather than in the layout, and attached as the list footer only while more
	 * pages remain.
	 */
	private Button moreButton;

	private View separatorLine;
	/**
	 * The 1-based page most recently asked for.
	 */
	private int currentPage = 1;

	private AdView adView;

	/**
	 * Left and right margins are always reset to zero. The params are cast to the parent layout's
	 * type, and any other kind is cast as LinearLayout params as well.
	 */
	private static void setViewMargins(View view, int top, int bottom) {

		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (layoutParams instanceof LinearLayout.LayoutParams) {
			((LinearLayout.LayoutParams) layoutParams).setMargins(0, top, 0, bottom);
		} else if (layoutParams instanceof RelativeLayout.LayoutParams) {
			((RelativeLayout.LayoutParams) layoutParams).setMargins(0, top, 0, bottom);
		} else if (layoutParams instanceof FrameLayout.LayoutParams) {
			((FrameLayout.LayoutParams) layoutParams).setMargins(0, top, 0, bottom);
		} else if (layoutParams instanceof GridLayout.LayoutParams) {
			((GridLayout.LayoutParams) layoutParams).setMargins(0, top, 0, bottom);
		} else {
			((LinearLayout.LayoutParams) layoutParams).setMargins(0, top, 0, bottom);
		}

	}

	/**
	 * When offline, the dialog's OK calls this method again, so the check repeats until the device
	 * is online. When online, the balance is read on a worker thread and applied on the UI thread.
	 * The first letter of rankCode picks the rank label and star image, and the rest is the star
	 * count. For example, "C3" sets rank_1, fills slots 0–2 with the C image and gives slots 3–4
	 * the empty image.
	 */
	private void updateRankStars() {

		if(!Globals.getInstance().isOnline()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setIcon(R.drawable.ic_error_outline_black_24dp);
			builder.setTitle(R.string.dialog_title_no_internet);
			builder.setMessage(R.string.dialog_content_no_internet);

			builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {

				//OK button
				public void onClick(DialogInterface dialog, int which) {

					updateRankStars();

				}

			});

			builder.show();

		} else {

			new Thread(new Runnable() {

				public void run() {

					// Each call starts a new thread, so this is its first and only Looper.prepare.
					Looper.prepare();

					final Globals.CoinBalance balance = Globals.getInstance().getCoinBalance();

					TransactionHistoryActivity.this.runOnUiThread(new Runnable() {

						public void run() {

							final int[] stars_idx = {0, 1, 2, 3, 4};
							final ImageView[] stars_imgs = {starImage0, starImage1, starImage2, starImage3, starImage4};

							final String rankCode = balance.rankCode;

							// An empty rank code leaves the header exactly as the layout drew it.
							if (rankCode.length() == 0) {

								return;

							}

							// Rank code: one letter for the rank followed by the number of stars
							final int no_stars = Integer.parseInt(rankCode.substring(1));
							// A count above five fills all five slots, and parseInt throws if the
							// rest of the code is not a whole number.
							final String rank = rankCode.substring(0, 1);

							// Letters other than N, C, A, E and G change nothing on screen.
							switch (rank) {

								case "N":

									userLevelText.setText(R.string.rank_0);

									for(int i : stars_idx) {

										// Only filled slots are made visible; slots given the
										// empty image keep whatever visibility they already had.
										if (i < no_stars) {

											stars_imgs[i].setImageResource(R.drawable.img_star_n_50);
											stars_imgs[i].setVisibility(View.VISIBLE);

										} else {

											stars_imgs[i].setImageResource(R.drawable.img_star_no_50);

										}

									}

									// Only the N rank does this. With zero stars, the first slot
									// is shown with the empty image.
									if (no_stars == 0) {

										stars_imgs[0].setImageResource(R.drawable.img_star_no_50);
										stars_imgs[0].setVisibility(View.VISIBLE);

									}

									break;

								case "C":

									userLevelText.setText(R.string.rank_1);

									for(int i : stars_idx) {

										if (i < no_stars) {

											stars_imgs[i].setImageResource(R.drawable.img_star_c_50);
											stars_imgs[i].setVisibility(View.VISIBLE);

										} else {

											stars_imgs[i].setImageResource(R.drawable.img_star_no_50);

										}

									}
									break;

								case "A":

									userLevelText.setText(R.string.rank_2);

									for(int i : stars_idx) {

										if (i < no_stars) {

											stars_imgs[i].setImageResource(R.drawable.img_star_a_50);
											stars_imgs[i].setVisibility(View.VISIBLE);

										} else {

											stars_imgs[i].setImageResource(R.drawable.img_star_no_50);

										}

									}

									break;

								case "E":

									userLevelText.setText(R.string.rank_3);

									for(int i : stars_idx) {

										if (i < no_stars) {

											stars_imgs[i].setImageResource(R.drawable.img_star_e_50);
											stars_imgs[i].setVisibility(View.VISIBLE);

										} else {

											stars_imgs[i].setImageResource(R.drawable.img_star_no_50);

										}

									}

									break;

								case "G":

									userLevelText.setText(R.string.rank_4);

									for(int i : stars_idx) {

										if (i < no_stars) {

											stars_imgs[i].setImageResource(R.drawable.img_star_g_50);
											stars_imgs[i].setVisibility(View.VISIBLE);

										} else {

											stars_imgs[i].setImageResource(R.drawable.img_star_no_50);

										}

									}

									break;

							}

						}

					});

				}

			}).start();

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transaction_history);

		headerLayout = findViewById(R.id.lyHeader);

		// All sizes and margins below go through ScreenUtils scaling from the given base values.
		int header_padding = ScreenUtils.toScaledPxInt(10, getApplicationContext());

		headerLayout.setPadding(0,0, 0, header_padding);

		avatarImage = findViewById(R.id.imgAvatar);

		int avatar_img_width = ScreenUtils.toScaledPxInt(90, getApplicationContext());
		avatarImage.getLayoutParams().width = avatar_img_width;
		avatarImage.getLayoutParams().height = avatar_img_width;

		userNameText = findViewById(R.id.txtUserName);

		float txtUserNameSize = ScreenUtils.toScaledPx(25, getApplicationContext());

		// TextView.setTextSize(float) reads the value as sp, so the scaled number is treated as
		// sp, not as pixels.
		userNameText.setTextSize(txtUserNameSize);

		int txtUserNameTopMargin = ScreenUtils.toScaledPxInt(2, getApplicationContext());
		int txtUserNameBottomMargin = ScreenUtils.toScaledPxInt(10, getApplicationContext());
		setViewMargins(userNameText, txtUserNameTopMargin, txtUserNameBottomMargin);

		userLevelText = findViewById(R.id.txtUserLevel);

		float txtUserLevelSize = ScreenUtils.toScaledPx(20, getApplicationContext());
		userLevelText.setTextSize(txtUserLevelSize);

		int txtUserLevelTopMargin = ScreenUtils.toScaledPxInt(5, getApplicationContext());
		setViewMargins(userLevelText, txtUserLevelTopMargin, 0);

		starsContainer = findViewById(R.id.lyStarsContainer);

		starImage0 = findViewById(R.id.imgStar0);

		// The same base size of 18 is scaled again for each of the five stars, so all five get
		// equal width and height.
		int star_img_width = ScreenUtils.toScaledPxInt(18, getApplicationContext());
		starImage0.getLayoutParams().width = star_img_width;
		starImage0.getLayoutParams().height = star_img_width;

		starImage1 = findViewById(R.id.imgStar1);
		star_img_width = ScreenUtils.toScaledPxInt(18, getApplicationContext());
		starImage1.getLayoutParams().width = star_img_width;
		starImage1.getLayoutParams().height = star_img_width;

		starImage2 = findViewById(R.id.imgStar2);
		star_img_width = ScreenUtils.toScaledPxInt(18, getApplicationContext());
		starImage2.getLayoutParams().width = star_img_width;
		starImage2.getLayoutParams().height = star_img_width;

		starImage3 = findViewById(R.id.imgStar3);
		star_img_width = ScreenUtils.toScaledPxInt(18, getApplicationContext());
		starImage3.getLayoutParams().width = star_img_width;
		starImage3.getLayoutParams().height = star_img_width;

		starImage4 = findViewById(R.id.imgStar4);
		star_img_width = ScreenUtils.toScaledPxInt(18, getApplicationContext());
		starImage4.getLayoutParams().width = star_img_width;
		starImage4.getLayoutParams().height = star_img_width;

		separatorLine = findViewById(R.id.separatorLine);

		int separatorLineHeight = ScreenUtils.toScaledPxInt(1, getApplicationContext());
		separatorLine.getLayoutParams().height = separatorLineHeight;

		int separatorLineTopMargin = ScreenUtils.toScaledPxInt(5, getApplicationContext());
		int separatorLineBottomMargin = ScreenUtils.toScaledPxInt(5, getApplicationContext());
		setViewMargins(separatorLine, separatorLineTopMargin, separatorLineBottomMargin);

		transactionsList = findViewById(R.id.lvTransactions);

		emptyListText = findViewById(R.id.txtEmptyList1);

		float txtEmptyList1Size = ScreenUtils.toScaledPx(25, getApplicationContext());
		emptyListText.setTextSize(txtEmptyList1Size);

		adView = findViewById(R.id.adView);

		int bannerTopMargin = ScreenUtils.toScaledPxInt(5, getApplicationContext());

		setViewMargins(adView, bannerTopMargin, 0);

		if(Globals.getInstance().isSoundOn()) {

			Globals.getInstance().playMusic(getApplicationContext());

		}

		actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.titleTransactionHistory);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		userLevelText.setOnClickListener(this);
		starsContainer.setOnClickListener(this);

		transactionsList.setEmptyView(emptyListText);

		// A user with a player id gets the short name and an avatar loaded by Picasso, with
		// img_avatar shown while loading and on error. Otherwise the plain user name is shown and
		// the avatar stays as laid out.
		if(Globals.getInstance().getUserPlayerID().length() > 0) {

			userNameText.setText(Globals.getInstance().getUserSName());

			RequestCreator avatarRequest = Picasso.with(getApplicationContext()).load(Globals.getInstance().getUserPictureUrl());
			avatarRequest.fit();
			avatarRequest.centerCrop().error(R.drawable.img_avatar).placeholder(R.drawable.img_avatar).into(avatarImage);

		} else {

			userNameText.setText(Globals.getInstance().getUserName());

		}

		moreButton = new Button(getApplicationContext());
		moreButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.quizHeader));

		// AbsListView params are used because the button lives as a footer inside the ListView.
		AbsListView.LayoutParams footerParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		moreButton.setLayoutParams(footerParams);

		float moreButtonTextSize = ScreenUtils.toScaledPx(18, getApplicationContext());

		moreButton.setOnClickListener(this);
		// The id lets onClick tell this code-built button apart from the views in the layout.
		moreButton.setId(R.id.btn_more_history_t1);
		moreButton.setTextSize(moreButtonTextSize);

		// The two loads run on separate threads and check connectivity separately, so when offline
		// each shows its own dialog.
		loadTransactions();

		updateRankStars();

		if(!Globals.getInstance().adsEnabled()) {

			findViewById(R.id.adView).setVisibility(View.GONE);

		} else {

			AdView mAdView = findViewById(R.id.adView);

			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);

		}

	}

	/**
	 * Fetches page currentPage, as it is when called, off the UI thread. Page 1 replaces the
	 * adapter; later pages append to it. A status that is neither "ok" nor "error" is ignored.
	 */
	private void loadTransactions() {

		if(!Globals.getInstance().isOnline()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setIcon(R.drawable.ic_error_outline_black_24dp);
			builder.setTitle(R.string.dialog_title_no_internet);
			builder.setMessage(R.string.dialog_content_no_internet);

			builder.setPositiveButton(R.string.btn_dialog_OK, new DialogInterface.OnClickListener() {

				//OK button
				public void onClick(DialogInterface dialog, int which) {

					loadTransactions();

				}

			});

			builder.show();

		} else {

			// A snapshot of the page, so clicks made while this request runs do not change which
			// page its result is treated as.
			final int requestedPage = currentPage;

			new Thread(new Runnable() {

				public void run() {

					Looper.prepare();

					final Globals.TransactionData td = Globals.getInstance().getTransactionHistory(requestedPage);

					TransactionHistoryActivity.this.runOnUiThread(new Runnable() {

						public void run() {

							if(td.status.equals("error")) {

								// The failed page is asked for again by the next click.
								currentPage = Math.max(1, requestedPage - 1);

								Toast.makeText(TransactionHistoryActivity.this, getResources().getString(R.string.toast_error), Toast.LENGTH_LONG).show();

							} else if(td.status.equals("ok")) {

								String moreButtonText = getResources().getString(R.string.btnMoreTextHistory);
								// {1} becomes the page just loaded and {2} the total; page 2 of 5
								// fills in 2 and 5.
								moreButtonText = moreButtonText.replace("{1}", Integer.toString(requestedPage)).replace("{2}", Integer.toString(td.pageCount));

								moreButton.setText(moreButtonText);

								// The footer is removed first so the button is never attached
								// twice. It is put back only while pages remain: with pageCount 3,
								// pages 1 and 2 show it and page 3 does not.
								if(transactionsList.getFooterViewsCount() > 0) {

									transactionsList.removeFooterView(moreButton);

								}

								if(td.pageCount > requestedPage) {

									transactionsList.addFooterView(moreButton);

								}

								// Page 1 replaces the whole list with a new adapter instead of
								// appending.
								if(requestedPage == 1) {

									adapter = new TransactionAdapter(TransactionHistoryActivity.this.getApplicationContext(), td.transactions);

									transactionsList.setAdapter(adapter);

								} else {

									int added = 0;

									for (Globals.TransactionData.Transaction transaction : td.transactions) {

										adapter.transactions.add(transaction);
										added++;

									}

									// The list is redrawn only when the page actually brought
									// rows.
									if (added > 0) {

										adapter.notifyDataSetChanged();

									}

								}

							}

						}

					});

				}

			}).start();

		}

	}

	/**
	 * The up arrow finishes this screen; every other item goes to the default handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if(id != android.R.id.home) {

			return super.onOptionsItemSelected(item);

		}

		TransactionHistoryActivity.this.finish();

		return true;

	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		switch (id) {

			case R.id.btn_more_history_t1:

				// currentPage goes up before the request, and a failure rolls it back, so pressing
				// again after an error asks for the same page.
				currentPage++;

				loadTransactions();

				break;

			// The stars row and the level text fall through to the same handling.
			case R.id.lyStarsContainer :

			case R.id.txtUserLevel :

				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {

						Looper.prepare();

						// The balance is fetched again here rather than reusing the one read by
						// updateRankStars.
						final Globals.CoinBalance balance = Globals.getInstance().getCoinBalance();
						final String rank_name;
						final String rank_value;
						// An empty rank code or an unknown letter leaves the name and value
						// empty.
						final String rank_letter = balance.rankCode.length() == 0 ? "" : balance.rankCode.substring(0, 1);

						switch (rank_letter) {

							case "N":

								rank_name = getResources().getString(R.string.rank_0);
								// The value is the star count kept as text; "G4" gives rank_4 and
								// "4".
								rank_value = balance.rankCode.substring(1);
								break;

							case "C":

								rank_name = getResources().getString(R.string.rank_1);
								rank_value = balance.rankCode.substring(1);
								break;

							case "A":

								rank_name = getResources().getString(R.string.rank_2);
								rank_value = balance.rankCode.substring(1);
								break;

							case "E":

								rank_name = getResources().getString(R.string.rank_3);
								rank_value = balance.rankCode.substring(1);
								break;

							case "G":

								rank_name = getResources().getString(R.string.rank_4);
								rank_value = balance.rankCode.substring(1);

								break;

							default :

								rank_name = "";
								rank_value = "";

								break;

						}

						TransactionHistoryActivity.this.runOnUiThread(new Runnable() { public void run() {

							// A screen left meanwhile shows no dialog.
							if(isFinishing()) return;

							AlertDialog alertDialog = new AlertDialog.Builder(TransactionHistoryActivity.this).create();

							alertDialog.setTitle(getResources().getString(R.string.dialog_title_grad_cognitio));

							String message = getResources().getString(R.string.dialog_content_grad_cognitio);

							// {0} becomes the rank name, {1} the star count and {2} the points
							// from the same balance.
							message = message.replace("{0}", rank_name)
									.replace("{1}", rank_value)
									.replace("{2}", balance.points);

							alertDialog.setMessage(message);

							alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.btnOK), new DialogInterface.OnClickListener() {

								// The button only closes the dialog.
								public void onClick(DialogInterface dialog, int which) {}

							});

							alertDialog.show();

						} });

					}

				});

				// After starting the thread, control falls through to the default's break.
				thread.start();

			default :

				break;

		}

	}

	/**
	 * Music is started again on every resume when sound is on, as well as in onCreate.
	 */
	@Override
	public void onResume() {

		super.onResume();

		if(Globals.getInstance().isSoundOn()) {

			Globals.getInstance().playMusic(getApplicationContext());

		}

	}

}
