/*
 * Adapts a cursor of group chat participants into list rows. newView inflates a row and caches its
 * child views in a Tag, and bindView fills that cached row from the current cursor position. Each
 * row becomes a JidRosterEntry through the owning fragment's getParticipant, so the fragment
 * decides how cursor columns map to a contact. The adapter starts with no cursor, and the fragment
 * supplies one later through swapCursor when its loader finishes.
 */
package com.cysadex.im.frontend;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cysadex.avatar.AbstractContactImageLoader;
import com.cysadex.common.Utils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.im.JidRosterEntry;
import com.cysadex.im.PresenceLevel;
import com.cysadex.log.Logger;

/**
 * Presents the list of participants in a group chat.
 */
public class IMViewParticipantsAdapter extends CursorAdapter {

    /**
     * View holder for an item in the list.
     */
    public static class Tag {
        protected TextView mContactName;
        protected ImageView mContactPicture;
        protected TextView mText;
        protected ImageView mPresenceIndicator;
        protected TextView mContactInitials;
    }

    private final IMViewParticipantsFragment mHelper;
    private final LayoutInflater mLayoutInflater;
    private final AbstractContactImageLoader<Long> mContactImageLoader;
    private static final Logger sLog = new Logger(IMViewParticipantsAdapter.class);

    /**
     * Build a new adapter for the participants list.
     *
     * @param context the context in which to build the adapter
     * @param contactImageLoader a class to load images for each contact
     * @param helper the fragment handling the list adapter
     */
    public IMViewParticipantsAdapter(Context context,
            AbstractContactImageLoader<Long> contactImageLoader,
            IMViewParticipantsFragment helper) {
        // Starts with no cursor and no flags, so no content observer is registered and data
        // arrives only through swapCursor.
        super(context, null, 0 /* flags */);
        mLayoutInflater = LayoutInflater.from(context);
        mContactImageLoader = contactImageLoader;
        mHelper = helper;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The Tag is the one attached in newView, so this cast holds only for views this adapter
        // created.
        Tag tag = (Tag) view.getTag();

        JidRosterEntry contact = mHelper.getParticipant(cursor);

        tag.mContactName.setText(contact.getDisplayName());
        tag.mContactInitials.setText(Utils.initialsFromName(contact.getDisplayName()));

        if (contact.isABuddy) {
            tag.mPresenceIndicator.setImageLevel(contact.presence.level);
            tag.mText.setText(contact.presence.status);
        } else {
            // Rows are recycled, so a non-buddy row must reset both the indicator and the status
            // text; otherwise it would keep the previous contact's presence and status.
            tag.mPresenceIndicator.setImageLevel(
                      PresenceLevel.PRESENCE_NOT_A_BUDDY.getLevel(0));
            tag.mText.setText("");
        }

        Long contactId = contact.getContactId();
        sLog.i("Loading contact image for: ", contactId);
        // The picture is looked up by contact id and applied to this row's ImageView by the
        // loader.
        mContactImageLoader.setContactImage(contactId, tag.mContactPicture);
    }
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        sLog.d("newView");
        View view = mLayoutInflater.inflate(R.layout.im_view_participants_list_item, null);
        Tag tag = new Tag();
        tag.mContactPicture = (ImageView) view.findViewById(R.id.contactPicture);
        tag.mContactName = (TextView) view.findViewById(R.id.contactName);
        tag.mText = (TextView) view.findViewById(R.id.itemText);
        tag.mPresenceIndicator = (ImageView) view.findViewById(R.id.presenceIndicator);
        tag.mContactInitials = (TextView) view.findViewById(R.id
                .invite_participants_contact_item_initials);
        view.setTag(tag);

        return view;
    }
}
