/*
 * Merges several recipient sources into one suggestion list for an autocomplete field. Each source
 * is a cursor adapter with its own cursor, and the sources are laid end to end in the order the
 * constructor adds them. A list position is mapped to a source index and a local position by
 * summing the counts of the sources before it. Filtering queries every source on the filter's
 * worker thread, then swaps each new cursor into its source on the UI thread and notifies the list
 * once for the whole set.
 */
package com.cysadex.im.frontend;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.cysadex.common.Utils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.groupcontacts.GroupContactManager;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggests recipients for the "To" field from up to three sources, listed one after the other:
 * IM roster entries, phone numbers for SMS, and group contacts.
 */
public class IMAutocompleteRecipientAdapter extends BaseAdapter implements Filterable {
    private static final Logger sLog = new Logger(IMAutocompleteRecipientAdapter.class);

    /**
     * Filled only in the constructor and never changed afterwards, so the list order and the
     * number of view types stay fixed for the adapter's life.
     */
    private final List<IMAutocompleteBaseRecipientAdapter> mAdapters = new ArrayList<>();

    /**
     * @param includeIm offer IM roster entries
     * @param includeSms offer phone numbers for SMS
     * @param includeGroupContacts offer group contacts, where group contacts are enabled
     * @param onlineOnly fade the roster entries that are offline
     */
    public IMAutocompleteRecipientAdapter(Context context,
                                          boolean includeIm,
                                          boolean includeSms,
                                          boolean includeGroupContacts,
                                          boolean onlineOnly) {
        // The order of these adds is the order the sources appear in the dropdown.
        if (includeIm) {
            mAdapters.add(new IMAutocompleteIMRecipientAdapter(context, onlineOnly));
        }
        if (includeSms) {
            mAdapters.add(new IMAutocompleteSMSRecipientAdapter(context));
        }
        // Group contacts need both the caller's flag and the feature being enabled for this
        // context.
        if (includeGroupContacts && IMHelper.isGroupContactsEnabled(context)) {
            mAdapters.add(new GroupContactAdapter(context));
        }
    }

    @Override
    public int getCount() {
        // A source whose cursor is still null counts zero, so the list is empty until the first
        // filter has run.
        int count = 0;
        for (IMAutocompleteBaseRecipientAdapter adapter : mAdapters) {
            count += adapter.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // With source counts 3, 2 and 4, position 4 falls in source 1 (3 <= 4 < 5), whose offset
        // is 3, so local position 1 is asked for.
        int index = adapterIndexFor(position);
        return mAdapters.get(index).getItem(position - offsetOf(index));
    }

    @Override
    public long getItemId(int position) {
        int index = adapterIndexFor(position);
        return mAdapters.get(index).getItemId(position - offsetOf(index));
    }

    @Override
    public int getViewTypeCount() {
        // A ListView needs at least one view type, even when no source was added.
        return Math.max(1, mAdapters.size());
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the source index, so a recycled row is only handed back to the source
        // that bound it.
        return adapterIndexFor(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int index = adapterIndexFor(position);
        return mAdapters.get(index).getView(position - offsetOf(index), convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        int index = adapterIndexFor(position);
        return mAdapters.get(index).getDropDownView(position - offsetOf(index), convertView, parent);
    }

    public IMRecipient getRecipientForPosition(int position) {
        int index = adapterIndexFor(position);
        return mAdapters.get(index).getRecipientForPosition(position - offsetOf(index));
    }

    /**
     * Scans the running total of counts; a position at or past the total throws rather than
     * falling into the last source.
     */
    private int adapterIndexFor(int position) {
        int offset = 0;
        for (int i = 0; i < mAdapters.size(); i++) {
            offset += mAdapters.get(i).getCount();
            if (position < offset) {
                return i;
            }
        }
        throw new IndexOutOfBoundsException("No suggestion at " + position);
    }

    /**
     * The number of rows in every source before the given one.
     */
    private int offsetOf(int index) {
        int offset = 0;
        for (int i = 0; i < index; i++) {
            offset += mAdapters.get(i).getCount();
        }
        return offset;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Each source is queried in turn; a source that returns a null cursor adds nothing
                // to the total.
                Cursor[] cursors = new Cursor[mAdapters.size()];
                int count = 0;
                for (int i = 0; i < cursors.length; i++) {
                    cursors[i] = mAdapters.get(i).runQueryOnBackgroundThread(constraint);
                    count += (cursors[i] != null) ? cursors[i].getCount() : 0;
                }
                FilterResults results = new FilterResults();
                results.values = cursors;
                results.count = count;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                Cursor[] cursors = (Cursor[]) results.values;
                // No cursors means nothing to swap, and the current suggestions stay as they are.
                if (cursors == null) {
                    return;
                }
                // The bound on both lengths keeps the cursor array and the source list in step.
                // CursorAdapter.changeCursor closes the cursor it replaces.
                for (int i = 0; i < cursors.length && i < mAdapters.size(); i++) {
                    mAdapters.get(i).changeCursor(cursors[i]);
                }
                sLog.d("Suggesting ", results.count, " recipients");
                // An empty result invalidates the data instead of only reporting a change.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The chosen recipient replaces the typed text as a recipient of its own, so the
                // typed text is removed.
                return "";
            }
        };
    }

    /**
     * Group contacts that have members, offered as one recipient each.
     */
    private static class GroupContactAdapter extends IMAutocompleteBaseRecipientAdapter {
        GroupContactAdapter(Context context) {
            // The address line of group contact rows uses the same colour as IM addresses.
            super(context, R.color.text_integrated_chat_im_address);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Holder holder = (Holder) view.getTag();
            // Column 1 holds the group name and column 0 its id, as the group contact cursor
            // returns them.
            String name = cursor.getString(1);
            holder.mType.setVisibility(View.GONE);
            holder.mBig.setText(name);
            holder.mSmall.setText(R.string.im_group_contact);
            holder.mInitials.setText(Utils.initialsFromName(name));
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence query) {
            // A null query is passed on as an empty string.
            return GroupContactManager.getCursorForGroupContactsWithMembers(
                mContext, (query != null) ? query.toString() : "");
        }

        @Override
        public IMRecipient getRecipientForPosition(int position) {
            // CursorAdapter.getItem returns the shared cursor moved to that row, so it is read at
            // once.
            Cursor cursor = (Cursor) getItem(position);
            return IMRecipient.fromGroupContact(cursor.getString(1), cursor.getLong(0));
        }
    }
}
