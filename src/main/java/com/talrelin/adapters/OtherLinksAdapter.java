/*
 * Supplies a fixed list of four rows to an AdapterView, each showing a title and a description
 * read from the otherLinks and otherDetails string arrays at the same index. getView reuses a
 * recycled row when one is passed and otherwise inflates a new one. It then restyles the row's two
 * text views and fills them.
 */
package com.talrelin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrelin.classes.ScreenUtils;
import com.talrelin.intrebari.cultura.generala.R;

public final class OtherLinksAdapter extends BaseAdapter
{
  public static final class OtherLink
  {
    public String title;
    public String description;
  }

  private Context context;

  public OtherLinksAdapter(Context context)
  {
    this.context = context;
  }

  private View rowView;

  @Override
  public int getCount()
  {
    // The count is fixed at four, so both string arrays need at least four entries for getLink to
    // index them.
    return 4;
  }

  @Override
  public Object getItem(int position)
  {
    return this.getLink(position);
  }

  @Override
  public long getItemId(int position)
  {
    // Every row reports the same id, 0.
    return 0;
  }

  /**
   * Builds a new OtherLink on each call by reading both arrays again; nothing is cached.
   */
  private OtherLink getLink(int index)
  {
    OtherLinksAdapter.OtherLink link = new OtherLinksAdapter.OtherLink();
    link.title = this.context.getResources().getStringArray(R.array.otherLinks)[index];
    link.description = this.context.getResources().getStringArray(R.array.otherDetails)[index];

    return link;
  }

  private TextView titleView;
  private TextView descriptionView;

  @Override
  public View getView(int position, View view, ViewGroup viewGroup)
  {
    rowView = view;
    if (view == null)
    {
      LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      rowView = inflater.inflate(R.layout.adp_others, viewGroup, false); 
    }

    // Text size and padding are applied on every call, for recycled rows as well as new ones.
    this.titleView = (TextView)this.rowView.findViewById(R.id.txtTitle);
    float fSize = ScreenUtils.toScaledPx(26, this.context);
    this.titleView.setTextSize(fSize);
    int taBottom = ScreenUtils.toScaledPxInt(5, this.context);
    this.titleView.setPadding(0, 0, 0, taBottom);
    this.descriptionView = (TextView)this.rowView.findViewById(R.id.txtDescription);
    fSize = ScreenUtils.toScaledPx(18, this.context);
    this.descriptionView.setTextSize(fSize);

    OtherLinksAdapter.OtherLink link = this.getLink(position);

    this.titleView.setText(link.title);
    this.descriptionView.setText(link.description);

    return this.rowView;
  }
}
