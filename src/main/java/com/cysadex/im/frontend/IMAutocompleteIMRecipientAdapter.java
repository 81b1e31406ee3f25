package com.cysadex.im.frontend;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.cysadex.common.ManagedCursor;
import com.cysadex.common.Utils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.im.IMDBDefinition;
import com.cysadex.im.IMProvider;
import com.cysadex.im.IMUtils;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that provides a list of IMRecipients to use as the source of the dropdown list for MultiAutoCompleteTextView,
 * e.g. the selection list for when the user types an address in the "To" field of the composing widget.
 * It is given a string fragment and returns a cursor with data from the IM roster, containing the entries that have
 * the fragment either in the name or the JID.
 */
public class IMAutocompleteIMRecipientAdapter extends IMAutocompleteBaseRecipientAdapter {
    private static final Logger sLog = new Logger(IMAutocompleteIMRecipientAdapter.class);
    private static final String[] PROJECTION = new String[] { "_id", "user",
                                                              "name", "type",
                                                              "entry_type" };

    /**
     * Column indexes into PROJECTION. Keep them in step with its order if columns are added or
     * moved.
     */
    static final int COL_ID = 0;
    static final int COL_USER = 1;
    static final int COL_NAME = 2;
    /**
     * When set, offline entries are still listed but drawn faded (see bindView).
     */
    private final boolean mOnlineOnly;

    public IMAutocompleteIMRecipientAdapter(Context context) {
        this(context, false);
    }

    public IMAutocompleteIMRecipientAdapter(Context context, boolean onlineOnly) {
        super(context, R.color.text_integrated_chat_im_address);
        mOnlineOnly = onlineOnly;
    }

    /**
     * Fills a recycled row from the cursor's current row. Views come from the Holder stored in the
     * row's tag.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        String name = cursor.getString(COL_NAME);
        String addr = cursor.getString(COL_USER);

        Holder holder = (Holder)view.getTag();
        TextView name1View = holder.mBig;
        TextView name2View = holder.mSmall;
        TextView initials = holder.mInitials;
        // The type label is hidden for IM rows; the SMS adapter shows it.
        holder.mType.setVisibility(View.GONE);

        // With no roster name, the JID becomes the main line. The secondary line and initials are
        // cleared in this branch.
        if (Strings.isEmpty(name))
        {
            name1View.setText(addr);
            name2View.setText("");
            initials.setText("");
        }
        else
        {
            name1View.setText(name);
            initials.setText(Utils.initialsFromName(name));

            // With integrated SMS on, the JID gets the IM prefix so it can be told apart from SMS
            // numbers in the same list.
            if (IMHelper.isIntegratedSmsEnabled(mContext)) {
                name2View.setText(mContext.getString(R.string.integrated_chat_im_prefix, addr));
            } else {
                name2View.setText(addr);
            }
        }

        LocalizedPresence presence = IMUtils.getPresence(mContext, cursor.getString(COL_USER));

        // A null presence counts as offline. Rows are only ever faded when mOnlineOnly is true.
        float alpha = ((mOnlineOnly && (presence == null || !presence.isOnline)) ? 0.2f : 1.0f);
        name1View.setAlpha(alpha);
        name2View.setAlpha(alpha);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence query) {
        // Only rows with a non-null type and entry_type 0 or 2 are offered, bound as the first two
        // arguments.
        String where = "type IS NOT NULL AND entry_type IN (?,?)";
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(IMDBDefinition.RosterTable.ENTRY_TYPE_INDIVIDUAL_IM));
        selectionArgs.add(String.valueOf(IMDBDefinition.RosterTable.ENTRY_TYPE_LSM_WITH_IM));

        Uri uri = IMProvider.ROSTER_CONTENT_URI;

        // A null query returns the whole filtered roster; an empty one matches every row through
        // "%%".
        if (query != null) {

            where += " AND ((name LIKE ? ) OR (user LIKE ? ) )";

            String str = '%' + query.toString() + '%';
            selectionArgs.add(str);
            selectionArgs.add(str);
        }

        // Argument order must match the placeholders: the two entry types, then name, then user.
        String[] selArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);

        sLog.d("Querying for ", PROJECTION, " from ", uri, " with ", where, " and arguments ", selArgsArray);
        long start = SystemClock.elapsedRealtime();

        Cursor cursor = ManagedCursor.query(mContext.getContentResolver(), uri,
                                      PROJECTION, // Return all table columns
                                      where, selArgsArray, "UPPER(name) ASC");

        // The query may return null; that is logged as 0 results and returned as null.
        int count = cursor != null ? cursor.getCount() : 0;

        long duration = SystemClock.elapsedRealtime() - start;
        sLog.i("Returning ", count, " results found in ", duration);

        return cursor;
    }

    @Override
    public IMRecipient getRecipientForPosition(int position) {
        Cursor cursor = (Cursor)getItem(position);
        // Only the JID is taken from the row; the name is passed as null.
        return IMRecipient.fromJid(null, cursor.getString(COL_USER));
    }
}
