/*
 * Shows a leaderboard in a RecyclerView. Position 0 is the signed-in user's own row, taken from
 * Globals, and each later position shows one RankingEntry from the supplied RankingData. Each
 * RankingViewHolder sizes and spaces its views once; onBindViewHolder then fills in the name,
 * rank, XP, avatar, a rank-change arrow and five rank stars. Because holders are recycled between
 * the header row and entry rows, binding resets background, visibility and star images every time.
 * The Context comes from the parent captured in onCreateViewHolder, so binding depends on that
 * call having happened first.
 */
package com.talrelin.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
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

import java.util.Locale;

public final class RankingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
  /**
   * Holds a row's views. Its constructor applies all fixed sizes, margins and text sizes, so
   * binding never has to touch layout.
   */
  public static final class RankingViewHolder extends RecyclerView.ViewHolder
  {
    private RelativeLayout topLayout, leftLayout;

    private TextView nameView;
    private LinearLayout starsContainer;
    /**
     * The five star icons, filled from left to right by onBindViewHolder according to the count in
     * the rank code.
     */
    ImageView star0, star1, star2, star3, star4;

    TextView positionView, xpView;
    RoundedImageView avatarView;
    ImageView diffIcon;
    TextView diffView;

    /**
     * Every dimension here is computed by ScreenUtils from the item view's Context. For example,
     * the avatar becomes a square of toScaledPxInt(50) and each star a square of
     * toScaledPxInt(16).
     */
    public RankingViewHolder(View view)
    {
      super(view);

      this.topLayout = (RelativeLayout) findView(R.id.lyTop);

      this.leftLayout = (RelativeLayout) findView(R.id.lyLeft);

      int topMargin = ScreenUtils.toScaledPxInt(10, this.itemView.getContext());
      this.applyMargins(this.leftLayout, 0, topMargin, 0, ScreenUtils.toScaledPxInt(10, this.itemView.getContext()));

      this.positionView = (TextView) findView(R.id.txtPos);
      float fSize = ScreenUtils.toScaledPx(16, this.itemView.getContext());
      this.positionView.setTextSize(fSize);
      int taLeft = ScreenUtils.toScaledPxInt(15, this.itemView.getContext());
      int taRight = ScreenUtils.toScaledPxInt(5, this.itemView.getContext());
      this.applyMargins(positionView, taLeft, 0, taRight, 0);

      this.avatarView = (RoundedImageView) findView(R.id.imgUser);
      int oSize = ScreenUtils.toScaledPxInt(50, this.itemView.getContext());
      this.avatarView.getLayoutParams().width = oSize;
      this.avatarView.getLayoutParams().height = oSize;
      int imgLeft = ScreenUtils.toScaledPxInt(10, this.itemView.getContext());
      this.applyMargins(avatarView, imgLeft, 0, 0, 0);

      this.nameView = (TextView) findView(R.id.txtUserName);
      fSize = ScreenUtils.toScaledPx(16, this.itemView.getContext());
      this.nameView.setTextSize(fSize);
      taLeft = ScreenUtils.toScaledPxInt(5, this.itemView.getContext());
      taRight = ScreenUtils.toScaledPxInt(5, this.itemView.getContext());
      topMargin = ScreenUtils.toScaledPxInt(10, this.itemView.getContext());
      this.applyMargins(this.nameView, taLeft, topMargin, taRight, ScreenUtils.toScaledPxInt(5, this.itemView.getContext()));

      this.starsContainer = (LinearLayout) findView(R.id.lyUStarsContainer);
      this.applyMargins(this.starsContainer, 0, 0, 0, ScreenUtils.toScaledPxInt(10, this.itemView.getContext()));

      this.star0 = (ImageView) findView(R.id.imgUStar0);
      oSize = ScreenUtils.toScaledPxInt(16, this.itemView.getContext());
      this.star0.getLayoutParams().width = oSize;
      this.star0.getLayoutParams().height = oSize;
      this.star1 = (ImageView) findView(R.id.imgUStar1);
      oSize = ScreenUtils.toScaledPxInt(16, this.itemView.getContext());
      this.star1.getLayoutParams().width = oSize;
      this.star1.getLayoutParams().height = oSize;
      this.star2 = (ImageView) findView(R.id.imgUStar2);
      oSize = ScreenUtils.toScaledPxInt(16, this.itemView.getContext());
      this.star2.getLayoutParams().width = oSize;
      this.star2.getLayoutParams().height = oSize;
      this.star3 = (ImageView) findView(R.id.imgUStar3);
      oSize = ScreenUtils.toScaledPxInt(16, this.itemView.getContext());
      this.star3.getLayoutParams().width = oSize;
      this.star3.getLayoutParams().height = oSize;
      this.star4 = (ImageView) findView(R.id.imgUStar4);
      oSize = ScreenUtils.toScaledPxInt(16, this.itemView.getContext());
      this.star4.getLayoutParams().width = oSize;
      this.star4.getLayoutParams().height = oSize;

      // rightLayout is declared further down the class. The cast requires lyRight to be a
      // LinearLayout in the inflated layout.
      rightLayout = (LinearLayout) findView(R.id.lyRight);
      this.applyMargins(this.rightLayout, 0, 0, ScreenUtils.toScaledPxInt(10, this.itemView.getContext()), 0);

      this.xpView = (TextView) findView(R.id.txtXP);
      fSize = ScreenUtils.toScaledPx(16, this.itemView.getContext());
      this.xpView.setTextSize(fSize);
      taLeft = ScreenUtils.toScaledPxInt(5, this.itemView.getContext());
      taRight = ScreenUtils.toScaledPxInt(5, this.itemView.getContext());
      this.applyMargins(this.xpView, taLeft, 0, taRight, 0);

      // Only the height of the change icon is set, with padding inside it, so its width is left to
      // the layout.
      this.diffIcon = (ImageView) findView(R.id.imgDif);
      oSize = ScreenUtils.toScaledPxInt(30, this.itemView.getContext());
      this.diffIcon.getLayoutParams().height = oSize;
      int imgTop = ScreenUtils.toScaledPxInt(5, this.itemView.getContext());
      int imgBottom = ScreenUtils.toScaledPxInt(5, this.itemView.getContext());
      this.diffIcon.setPadding(0, imgTop, 0, imgBottom);
      imgLeft = ScreenUtils.toScaledPxInt(5, this.itemView.getContext());
      int imgRight = ScreenUtils.toScaledPxInt(5, this.itemView.getContext());
      this.applyMargins(diffIcon, imgLeft, 0, imgRight, 0);

      this.diffView = (TextView) findView(R.id.txtDif);
      fSize = ScreenUtils.toScaledPx(16, this.itemView.getContext());
      this.diffView.setTextSize(fSize);
      taLeft = ScreenUtils.toScaledPxInt(5, this.itemView.getContext());
      taRight = ScreenUtils.toScaledPxInt(5, this.itemView.getContext());
      this.applyMargins(diffView, taLeft, 0, taRight, 0);
    }

    private LinearLayout rightLayout;

    private View findView(int id)
    {
      return this.itemView.findViewById(id);
    }

    /**
     * Chooses the cast by layout family so that setMargins is available. Unlike the domain
     * adapter's version, this one also takes a bottom margin.
     */
    private static void applyMargins(View v, int left, int top, int right, int bottom)
    {
      ViewGroup.LayoutParams params = v.getLayoutParams();
      if (params instanceof LinearLayout.LayoutParams)
      {
        ((LinearLayout.LayoutParams) params).setMargins(left, top, right, bottom);
      }
      else
        if (params instanceof RelativeLayout.LayoutParams)
        {
          ((RelativeLayout.LayoutParams) params).setMargins(left, top, right, bottom);
        }
        else
          if (params instanceof FrameLayout.LayoutParams)
          {
            ((FrameLayout.LayoutParams) params).setMargins(left, top, right, bottom);
          }
          else
            if (params instanceof GridLayout.LayoutParams)
            {
              ((GridLayout.LayoutParams) params).setMargins(left, top, right, bottom);
            }
            else
            {
              ((LinearLayout.LayoutParams) params).setMargins(left, top, right, bottom);
            }
    }
  }

  /**
   * Holds the entries plus the user's own position, previous position and XP. It must be non-null,
   * because getItemCount reads data.entries directly.
   */
  private Globals.RankingData data;

  public RankingAdapter(Globals.RankingData data)
  {
    this.data = data;
  }

  private Context getContext()
  {
    if (this.parentView != null)
      return this.parentView.getContext();

    return null;
  }

  @Override
  public int getItemCount()
  {
    // With no entries, only the user's own header row exists.
    if (this.data.entries == null)
      return 1;

    return this.data.entries.size() + 1;

  }

  private View parentView;

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    this.parentView = parent;

    View view = LayoutInflater.from(this.getContext()).inflate(R.layout.adp_rank_users, parent, false);

    return new RankingViewHolder(view);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
  {
    RankingViewHolder rvHolder = (RankingViewHolder) holder;

    Globals.RankingData.RankingEntry entry = null;
    // Entry k sits at adapter position k + 1. For position 0, entry stays null and the header
    // branch handles the row.
    if ((this.data.entries != null) && ((position > 0) && (position < this.getItemCount())))
      entry = this.data.entries.get(position - 1);

    if (position > 0)
    {
      // The background is set on every bind because the holder may last have shown the gray header
      // row.
      rvHolder.itemView.setBackgroundResource(R.color.colorBackground);

      rvHolder.nameView.setText(entry.name);
      // A position of zero or below is shown as a dash instead of a number.
      if (entry.position > 0)
        rvHolder.positionView.setText(String.format(Locale.getDefault(), "%d", entry.position));
      else
        rvHolder.positionView.setText("-");
      rvHolder.xpView.setText(String.format(Locale.getDefault(), "%d XP", entry.xp));

      // Globals builds the avatar URL from the player id. The img_avatar drawable is shown both
      // while loading and if loading fails.
      String avatarUrl = Globals.getAvatarUrl(entry.playerId);
      RequestCreator req = Picasso.with(this.getContext()).load(avatarUrl);
      req.fit();
      req.centerCrop().error(R.drawable.img_avatar).placeholder(R.drawable.img_avatar).into(rvHolder.avatarView);

      // Both change views are made visible first. Otherwise a recycled holder that hid them for an
      // earlier row would keep them hidden.
      rvHolder.diffIcon.setVisibility(View.VISIBLE);
      rvHolder.diffView.setVisibility(View.VISIBLE);

      // A previous position of zero or below means there is no earlier rank to compare with, so
      // the change is hidden.
      if (entry.previousPosition <= 0)
      {
        // fara diferenta
        rvHolder.diffIcon.setVisibility(View.INVISIBLE);
        rvHolder.diffView.setVisibility(View.INVISIBLE);
      }
      else
      {
        // Rank numbers grow downward, so a positive delta means the player dropped. For example,
        // previous 3 and now 5 gives delta 2, an arrow down and the text -2. Previous 5 and now 3
        // gives delta -2, an arrow up and the text 2.
        int deltaPos = entry.position - entry.previousPosition;
        if (deltaPos > 0)
        {
          // a coborat
          rvHolder.diffIcon.setImageResource(R.drawable.img_arrow_down);
          rvHolder.diffView.setText(Integer.toString(-deltaPos));
        }
        else
          if (deltaPos < 0)
          {
            // a urcat
            rvHolder.diffIcon.setImageResource(R.drawable.img_arrow_up);
            rvHolder.diffView.setText(Integer.toString(-deltaPos));
          }
          else
            if (deltaPos == 0)
            {
              // egal
              rvHolder.diffView.setText(Integer.toString(deltaPos));
              rvHolder.diffView.setVisibility(View.INVISIBLE);
              rvHolder.diffIcon.setVisibility(View.INVISIBLE);
            }
      }
    }
    else
      if (position == 0)
      {
        // The user's own row gets a gray background. It is filled from Globals and from the
        // summary fields of data, not from entries.
        rvHolder.itemView.setBackgroundResource(R.color.colorGray);

        // The name and player id come from the Globals singleton, so this row always shows the
        // signed-in user.
        rvHolder.nameView.setText(Globals.getInstance().getUserSName());
        if (this.data.myPosition > 0)
          rvHolder.positionView.setText(String.format(Locale.getDefault(), "%d", this.data.myPosition));
        else
          rvHolder.positionView.setText("-");
        rvHolder.xpView.setText(String.format(Locale.getDefault(), "%d XP", this.data.myXp));

        String avatarUrl = Globals.getAvatarUrl(Globals.getInstance().getUserPlayerID());
        RequestCreator req = Picasso.with(this.getContext()).load(avatarUrl);
        req.fit();
        req.centerCrop().error(R.drawable.img_avatar).placeholder(R.drawable.img_avatar).into(rvHolder.avatarView);

        rvHolder.diffIcon.setVisibility(View.VISIBLE);
        rvHolder.diffView.setVisibility(View.VISIBLE);

        if (this.data.myPreviousPosition <= 0)
        {
          // fara diferenta
          rvHolder.diffIcon.setVisibility(View.INVISIBLE);
          rvHolder.diffView.setVisibility(View.INVISIBLE);
        }
        else
        {
          // The same rule as for entries, applied to the user's own current and previous
          // positions.
          int deltaPos = data.myPosition - data.myPreviousPosition;
          if (deltaPos > 0)
          {
            // a coborat
            rvHolder.diffIcon.setImageResource(R.drawable.img_arrow_down);
            rvHolder.diffView.setText(Integer.toString(-deltaPos));
          }
          else
            if (deltaPos < 0)
            {
              // a urcat
              rvHolder.diffIcon.setImageResource(R.drawable.img_arrow_up);
              rvHolder.diffView.setText(Integer.toString(-deltaPos));
            }
            else
              if (deltaPos == 0)
              {
                // egal
                rvHolder.diffView.setText(Integer.toString(deltaPos));
                rvHolder.diffView.setVisibility(View.INVISIBLE);
                rvHolder.diffIcon.setVisibility(View.INVISIBLE);
              }
        }
      }

    // The stars are collected into an array so that a single loop can index them 0 to 4.
    ImageView[] stars = new ImageView[] {rvHolder.star0, rvHolder.star1, rvHolder.star2, rvHolder.star3, rvHolder.star4};

    // A rank code is one letter for the star style followed by the star count. For example, C3
    // gives style C and a starCount of 3.
    String code = null; int starCount = 0;
    if (position > 0)
    {
      code = entry.code;
      // Integer.parseInt throws if the text after the first letter is not an integer.
      starCount = Integer.parseInt(entry.code.substring(1));
    }
    else
    {
      // The header row takes its rank code from the user's coin balance instead of from an entry.
      Globals.CoinBalance balance = Globals.getInstance().getCoinBalance();
      code = balance.rankCode;
      starCount = Integer.parseInt(balance.rankCode.substring(1));
    }
    // Only the letters N, C, E, G and A are handled. Any other letter leaves the star images as
    // the holder last showed them.
    switch(code.substring(0, 1))
    {
      case "N":
        // Stars below starCount get the style's image and the rest get the empty image. For
        // example, N2 fills stars 0 and 1 and empties stars 2 to 4, and any count of five or more
        // fills all five.
        for (int k = 0; k < 5; k ++)
        {
          if (k < starCount)
            stars[k].setImageResource(R.drawable.img_star_n_50);
          else
            stars[k].setImageResource(R.drawable.img_star_no_50);
        }
        // Only the N branch has this check. When starCount is 0 the loop has already set every
        // star empty, so this line changes nothing.
        if (starCount == 0)
          stars[0].setImageResource(R.drawable.img_star_no_50);
        break;
      // Same fill rule as N, using the C star image. The E, G and A cases differ only in the image
      // they use.
      case "C":
        for (int k = 0; k < 5; k ++)
        {
          if (k < starCount)
            stars[k].setImageResource(R.drawable.img_star_c_50);
          else
            stars[k].setImageResource(R.drawable.img_star_no_50);
        }
        break;
      case "E":
        for (int k = 0; k < 5; k ++)
        {
          if (k < starCount)
            stars[k].setImageResource(R.drawable.img_star_e_50);
          else
            stars[k].setImageResource(R.drawable.img_star_no_50);
        }
        break;
      case "G":
        for (int k = 0; k < 5; k ++)
        {
          if (k < starCount)
            stars[k].setImageResource(R.drawable.img_star_g_50);
          else
            stars[k].setImageResource(R.drawable.img_star_no_50);
        }
        break;
      case "A":
        for (int k = 0; k < 5; k ++)
        {
          if (k < starCount)
            stars[k].setImageResource(R.drawable.img_star_a_50);
          else
            stars[k].setImageResource(R.drawable.img_star_no_50);
        }
        break;
    }
  }
}
