/*
 * Lists transaction history rows in an AdapterView, each showing a formatted date beside a
 * description. getView follows the view-holder pattern. A newly inflated row gets its margins,
 * widths and text sizes applied once, and its two text views are stored in a TransactionViewHolder
 * attached as the row's tag. A recycled row just reads that tag back. The adapter reads the public
 * transactions list directly, so replacing that field changes what the next getCount and getView
 * calls return.
 */
package com.talrelin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrelin.classes.Globals;
import com.talrelin.classes.ScreenUtils;
import com.talrelin.intrebari.cultura.generala.R;

import java.text.SimpleDateFormat;
import java.util.List;

public final class TransactionAdapter extends BaseAdapter
{
  /**
   * Caches a row's date and description views so that recycled rows skip findViewById.
   */
  private class TransactionViewHolder
  {
    TextView dateView;
    TextView descriptionView;
  }

  private Context context;
  public List<Globals.TransactionData.Transaction> transactions;

  public TransactionAdapter(Context context, List<Globals.TransactionData.Transaction> transactions)
  {
    this.context = context;

    this.transactions = transactions;
  }

  @Override
  public int getCount()
  {
    // A null list counts as empty.
    if (this.transactions != null)
      return this.transactions.size();

    return 0;
  }

  @Override
  public Object getItem(int position)
  {
    return this.getTransaction(position);
  }

  @Override
  public long getItemId(int position)
  {
    // Row ids are simply positions, with -1 for any position outside the list.
    if ((position >= 0) && (position < this.getCount()))
      return position;

    return -1;
  }

  private Globals.TransactionData.Transaction getTransaction(int index)
  {
    // An out-of-range index returns null instead of throwing. Unlike getCount, this reads the
    // list's size directly, so the list must be non-null.
    if ((index >= 0) && (index < this.transactions.size()))
    {
      return this.transactions.get(index);
    }

    return null;
  }

  /**
   * These fields hold the views of the most recently inflated row only. Binding goes through the
   * holder taken from each row's tag.
   */
  private View rowView;
  private RelativeLayout mainLayout;

  private TextView dateView;
  private TextView descriptionView;

  private View findView(int id)
  {
    return this.rowView.findViewById(id);
  }

  @Override
  public View getView(int position, View view, ViewGroup viewGroup)
  {
    TransactionViewHolder transactionViewlHolder = null;

    this.rowView = view;
    if (this.rowView == null)
    {
      LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.rowView = inflater.inflate(R.layout.adp_transaction_history, viewGroup, false);

      // Puts margins of toScaledPxInt(10) above and below the main layout, choosing the cast by
      // the params' layout family.
      this.mainLayout = (RelativeLayout)this.findView(R.id.lyMain);
      int divTop = ScreenUtils.toScaledPxInt(10, this.context);
      int divBottom = ScreenUtils.toScaledPxInt(10, this.context);
      ViewGroup.LayoutParams params = this.mainLayout.getLayoutParams();
      if (params instanceof LinearLayout.LayoutParams)
        ((LinearLayout.LayoutParams)params).setMargins(0, divTop, 0, divBottom);
        else
          if (params instanceof RelativeLayout.LayoutParams)
            ((RelativeLayout.LayoutParams)params).setMargins(0, divTop, 0, divBottom);
            else
              if (params instanceof FrameLayout.LayoutParams)
                ((FrameLayout.LayoutParams)params).setMargins(0, divTop, 0, divBottom);
                else
                  if (params instanceof GridLayout.LayoutParams)
                    ((GridLayout.LayoutParams)params).setMargins(0, divTop, 0, divBottom);
                    else
                      ((LinearLayout.LayoutParams)params).setMargins(0, divTop, 0, divBottom);

      this.dateView = (TextView) this.findView(R.id.txtDate);
      // obtin dimensiunile si/sau posibilele dimensiuni pt ecran
      int cellWidth = ScreenUtils.toScaledPxInt(80, this.context);
      // A fixed width for the date column makes every description start at the same offset.
      this.dateView.getLayoutParams().width = cellWidth;
      float fSize = ScreenUtils.toScaledPx(16, this.context);
      this.dateView.setTextSize(fSize);

      this.descriptionView = (TextView) this.findView(R.id.txtDescription);
      fSize = ScreenUtils.toScaledPx(16, this.context);
      this.descriptionView.setTextSize(fSize);

      transactionViewlHolder = new TransactionViewHolder();
      transactionViewlHolder.dateView = this.dateView;
      transactionViewlHolder.descriptionView = this.descriptionView;

      // Stored as the tag so that getView can recover the holder when this row comes back as a
      // recycled view.
      this.rowView.setTag(transactionViewlHolder);
    }
    else
    {
      transactionViewlHolder = (TransactionViewHolder) this.rowView.getTag();
    }

    Globals.TransactionData.Transaction transaction = this.getTransaction(position);

    // The pattern puts day and month on the first line and hour and minute on the second, using
    // the default locale. A new formatter is created for each row bound.
    SimpleDateFormat format = new SimpleDateFormat("dd.MM\nHH:mm");
    String formattedDate = format.format(transaction.date);

    transactionViewlHolder.dateView.setText(formattedDate);
    transactionViewlHolder.descriptionView.setText(transaction.description);

    return this.rowView;
  }
}
