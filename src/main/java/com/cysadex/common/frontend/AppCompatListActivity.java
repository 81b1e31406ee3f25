package com.cysadex.common.frontend;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The list part of the framework's ListActivity on an AppCompatActivity: the content holds a
 * ListView with the id android.R.id.list (and optionally an empty view with the id
 * android.R.id.empty), or a plain ListView is used as the content when none is set.
 */
public abstract class AppCompatListActivity extends AppCompatActivity
{
    private ListView mList;

    @Override
    public void onContentChanged()
    {
        super.onContentChanged();
        mList = findViewById(android.R.id.list);
        View emptyView = findViewById(android.R.id.empty);
        if ((mList != null) && (emptyView != null))
        {
            mList.setEmptyView(emptyView);
        }
    }

    public ListView getListView()
    {
        ensureList();
        return mList;
    }

    public void setListAdapter(ListAdapter adapter)
    {
        ensureList();
        mList.setAdapter(adapter);
    }

    private void ensureList()
    {
        if (mList == null)
        {
            ListView list = new ListView(this);
            list.setId(android.R.id.list);
            setContentView(list);
        }
    }
}
