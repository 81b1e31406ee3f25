/*
 * Supplies list rows for the MyPhone entries it was given, each row showing the phone's name and
 * its number formatted for display. It keeps a reference to the caller's list and reads it on
 * every call, so the count and rows follow later changes to that list. Nothing in this class tells
 * the view when that list changes. Items are the phones' names and ids are their positions.
 */
package com.cysadex.ctd.frontend;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.cp.Gamma.R;
import com.cysadex.ctd.MyPhone;
import com.cysadex.log.Logger;

import java.util.ArrayList;

import org.koin.java.KoinJavaComponent;

public class SelectSourceListAdapter extends BaseAdapter
{
    private final LayoutInflater mLayoutInflater;
    private final ArrayList<MyPhone> mPhones;
    private final CommPortalPhoneNumberUtil mFormatter =
        KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);

    // Constants

    private final static Logger sLog = new Logger(SelectSourceListAdapter.class);

    public SelectSourceListAdapter(Activity context, ArrayList<MyPhone> phones)
    {
        mPhones = phones;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        sLog.d("getCount: ", mPhones.size());
        return mPhones.size();
    }

    @Override
    public String getItem(int position)
    {
        String name = mPhones.get(position).getName();
        sLog.d("getItem: ", name , " at position ", position);
        return name;
    }

    @Override
    public long getItemId(int position)
    {
        sLog.d("getItemId");
        // The position serves as the id, so an entry's id shifts when an earlier entry is inserted
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        MyPhone phone = mPhones.get(position);
        String name = phone.getName();
        String number = phone.getNumber();
        sLog.d("getView for name: ", name,
                  " number: ", number);

        View row;

        // Inflates a fresh row on every call and never reuses convertView.
        row = mLayoutInflater.inflate(R.layout.ctd_select_source_dialog_item, null);
        TextView name_text = (TextView) row.findViewById(R.id.name);
        TextView number_text = (TextView)row.findViewById(R.id.number);

        name_text.setText(name);
        number_text.setText(mFormatter.formatNumberToDisplay(number));

        if (!phone.isPhoneReal())
        {
            // This is an 'Add new phone' item.
            sLog.d("Inflating 'Add new phone' - don't show number text");
            // Every row is newly inflated, so a hidden number view never carries over to a real
            // phone's row and no branch is needed to make it visible again.
            number_text.setVisibility(View.GONE);
        }
        return row;
    }
}
