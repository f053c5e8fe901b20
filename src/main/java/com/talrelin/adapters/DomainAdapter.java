/*
 * Feeds a RecyclerView with a header row followed by one row per domain from the supplied list.
 * Every row uses the same inflated layout and DomainViewHolder. Binding chooses header or domain
 * content by position, loads the image through Picasso, sets the label, and installs a click
 * handler that passes an id and a name to the DomainClickListener. The parent view captured when
 * the first holder is created supplies the Context that binding relies on, so getContext only
 * returns a value after onCreateViewHolder has run.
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
import com.talrelin.classes.DbAdapter;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.intrebari.cultura.generala.R;

import java.util.List;

public final class DomainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
  /**
   * Callback for row taps. The header row reports id 0 with the all-domains title, and each domain
   * row reports its own id and name.
   */
  public interface DomainClickListener
  {
    void onDomainClick(long idDomain, String domainName);
  }

  final DomainClickListener listener;
  /**
   * Domain k of this list is shown at adapter position k + 1, because position 0 is the header.
   */
  private List<DbAdapter.Domain> domains;

  public DomainAdapter(List<DbAdapter.Domain> domains, DomainClickListener listener)
  {
    this.domains = domains;

    this.listener = listener;
  }


  /**
   * Set by onCreateViewHolder and read by getContext. It stays null until the first holder is
   * created.
   */
  private View parentView;

  @Override
  public int getItemCount()
  {
    // A null list still yields the single header row, so position 0 is the only position ever
    // bound.
    if (this.domains == null)
      return 1;

    return this.domains.size() + 1;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    this.parentView = parent;
    View view = LayoutInflater.from(getContext()).inflate(R.layout.adp_horizontal_domains, parent, false);

    return new DomainViewHolder(view);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
  {
    DomainViewHolder domainViewlHolder = (DomainViewHolder) holder;

    DbAdapter.Domain domain = null;
    // Adapter positions map to list indexes by subtracting one. For example, with three domains
    // getItemCount is 4, and position 3 reads list index 2.
    if ((this.domains != null) && ((position > 0) && (position < this.getItemCount())))
      domain = this.domains.get(position - 1);

    if (position > 0)
    {
      // The image URL is the domain's img value with .png appended. Picasso shows the no-image
      // drawable while loading and again if loading fails.
      RequestCreator req = Picasso.with(getContext()).load("https://ws.trivia-app.example/domains/" + domain.img + ".png");
      req.fit();
      req.centerCrop().error(R.drawable.img_no_image_available).placeholder(R.drawable.img_no_image_available).into(domainViewlHolder.domainImage);

      domainViewlHolder.domainName.setText(domain.name);

      // A final copy lets the anonymous listener capture this row's domain. A recycled holder gets
      // a fresh listener on each bind, so a tap never reports a stale domain.
      final DbAdapter.Domain record = domain;
      domainViewlHolder.itemView.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          listener.onDomainClick(record.id, record.name);
        }
      });
    }
    else
      if (position == 0)
      {
        // The header image comes from a bundled drawable rather than from the network.
        RequestCreator req = Picasso.with(getContext()).load(R.drawable.img_all_domains);
        req.fit();
        req.centerCrop().error(R.drawable.img_no_image_available).placeholder(R.drawable.img_no_image_available).into(domainViewlHolder.domainImage);

        domainViewlHolder.domainName.setText(getContext().getString(R.string.allDomains));

        domainViewlHolder.itemView.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            listener.onDomainClick(0, getContext().getString(R.string.allDomainsTitle));
          }
        });
      }
  }

  /**
   * Returns the Context of the RecyclerView parent, or null if no holder has been created yet.
   */
  final Context getContext()
  {
    if (this.parentView != null)
      return this.parentView.getContext();

    return null;
  }

  public final static class DomainViewHolder extends RecyclerView.ViewHolder
  {
    ImageView domainImage;
    TextView domainName;

    /**
     * Looks up the image and label once per holder and fixes their sizes and margins, so binding
     * only has to set content.
     */
    public DomainViewHolder(View view)
    {
      super(view);

      domainImage = (ImageView) findView(R.id.imgDomain);
      // The image is forced square: the same toScaledPxInt(50) value is used for both width and
      // height.
      int oSize = ScreenUtils.toScaledPxInt(50, this.itemView.getContext());
      domainImage.getLayoutParams().width = oSize;
      domainImage.getLayoutParams().height = oSize;
      int imgLeft = ScreenUtils.toScaledPxInt(15, this.itemView.getContext());
      int imgRight = ScreenUtils.toScaledPxInt(15, this.itemView.getContext());
      applyMargins(domainImage, imgLeft, 0, imgRight);

      domainName = (TextView) findView(R.id.txtDomainName);
      float fSize = ScreenUtils.toScaledPx(12, this.itemView.getContext());
      domainName.setTextSize(fSize);
      int taTop = ScreenUtils.toScaledPxInt(5, this.itemView.getContext());
      applyMargins(domainName, 0, taTop, 0);
    }

    private View findView(int id)
    {
      return this.itemView.findViewById(id);
    }

    /**
     * Sets the left, top and right margins, with the bottom margin always 0. It casts the layout
     * params to the matching layout family so that setMargins is available.
     */
    private static void applyMargins(View v, int left, int top, int right)
    {
      ViewGroup.LayoutParams params = v.getLayoutParams();
      if (params instanceof LinearLayout.LayoutParams)
      {
        ((LinearLayout.LayoutParams) params).setMargins(left, top, right, 0);
      }
      else
        if (params instanceof RelativeLayout.LayoutParams)
        {
          ((RelativeLayout.LayoutParams) params).setMargins(left, top, right, 0);
        }
        else
          if (params instanceof FrameLayout.LayoutParams)
          {
            ((FrameLayout.LayoutParams) params).setMargins(left, top, right, 0);
          }
            else
              if (params instanceof GridLayout.LayoutParams)
              {
                ((GridLayout.LayoutParams) params).setMargins(left, top, right, 0);
              }
              else
              {
                ((LinearLayout.LayoutParams) params).setMargins(left, top, right, 0);
              }
    }
  }
}
