package com.cysadex.im.frontend;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.cysadex.cp.Gamma.R;

/**
 * Base of the adapters that suggest recipients as the user types in the "To" field. Each row shows
 * the initials, the name and the address, in the colour of the adapter's kind of address.
 * Subclasses query in runQueryOnBackgroundThread and fill the row in bindView.
 */
public abstract class IMAutocompleteBaseRecipientAdapter extends CursorAdapter {
    /**
     * The views of one row, kept in its tag.
     */
    public static class Holder {
        TextView mBig;
        TextView mSmall;
        TextView mInitials;
        View mType;
    }

    private final int mColorRes;

    public IMAutocompleteBaseRecipientAdapter(Context context, int colorRes) {
        super(context, null, 0);
        mColorRes = colorRes;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.im_recipient_dropdown_item, parent, false);
        Holder holder = new Holder();
        holder.mBig = view.findViewById(android.R.id.text1);
        holder.mSmall = view.findViewById(android.R.id.text2);
        holder.mInitials = view.findViewById(R.id.dropdown_list_contact_initials);
        holder.mType = view.findViewById(R.id.im_recipient_dropdown_type);
        holder.mSmall.setTextColor(ContextCompat.getColor(context, mColorRes));
        view.setTag(holder);
        return view;
    }

    /**
     * The recipient of the row at the position.
     */
    public abstract IMRecipient getRecipientForPosition(int position);
}
