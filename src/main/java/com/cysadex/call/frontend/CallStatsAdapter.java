package com.cysadex.call.frontend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Adapter used by {@link CallStatsActivity}
 */
public class CallStatsAdapter extends BaseAdapter
{
  /** Tag for log entries */
  private static final String TAG = "CallStatsAdapter";

  private final LayoutInflater mLayoutInflater;

  /**
   * The activity's array is held by reference. The activity refills it in place and calls setStats
   * again to trigger a redraw.
   */
  private String[][] mStats;

  /**
   * Constructor
   */
  public CallStatsAdapter(final Context context)
  {
    mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Method to set the stats to be displayed
   */
  public void setStats(String[][] stats)
  {
    mStats = stats;
    // The notification is needed even when the same array is passed, because only its contents
    // changed.
    notifyDataSetChanged();
  }

  @Override
  public int getCount()
  {
    return (mStats != null) ? mStats.length : 0;
  }

  @Override
  public Object getItem(final int position)
  {
    return ((mStats != null) && (position < mStats.length)) ? mStats[position] : null;
  }

  @Override
  public long getItemId(final int position)
  {
    // Row order is fixed per stat, so the position serves as a stable id.
    return position;
  }

  @Override
  public boolean hasStableIds()
  {
    return true;
  }

  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent)
  {
    View view;
    ViewTag viewTag;

    // First check to see if the view is null, meaning that we're getting a
    // new view. Otherwise, we can re-use the old view.
    if (convertView == null)
    {
      view =
        mLayoutInflater.inflate(android.R.layout.simple_list_item_2, null);
      viewTag = new ViewTag();
      viewTag.text1 = (TextView)view.findViewById(android.R.id.text1);
      viewTag.text2 = (TextView)view.findViewById(android.R.id.text2);
      // The tag caches both TextViews so recycled rows skip findViewById.
      view.setTag(viewTag);
    }
    else
    {
      view = convertView;
      viewTag = (ViewTag)view.getTag();
    }

    // The result is non-null here because position is below getCount.
    String[] stat = (String[])getItem(position);
    viewTag.text1.setText(stat[0]);
    viewTag.text2.setText(stat[1]);

    return view;
  }

  /**
   * Static class for row items
   */
  static class ViewTag
  {
    TextView text1;
    TextView text2;
  }
}
