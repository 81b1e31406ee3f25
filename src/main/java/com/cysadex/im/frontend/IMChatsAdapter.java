/*
 * Shows the list of IM conversations, one row per cursor position, in a CursorAdapter. newView
 * inflates a row and keeps its child views in a Tag, and bindView reads that row's columns through
 * the IMChatsFragment helper. bindView then picks one of four layouts: group chat, inbound roster
 * request, unanswered roster invitation, or ordinary one-to-one chat. Rows are recycled, so each
 * branch sets the visibility of every picture view it depends on rather than trusting the previous
 * state. Dates go through IMRefreshHandler, contact pictures through the image loader, and the
 * name highlight and badge follow a pending count or roster request.
 */
package com.cysadex.im.frontend;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cysadex.avatar.AbstractContactImageLoader;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.Utils;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.im.IMDBDefinition;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.IMUtils;
import com.cysadex.im.JidRosterEntry;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.jivesoftware.smack.packet.RosterPacket;
import org.koin.java.KoinJavaComponent;

/**
 * Adapter for {@link android.widget.ListView} containing the IM chat conversations, using
 * {@link IMChatsFragment} to read the cursor data.
 */
public class IMChatsAdapter extends CursorAdapter
{
    private final LayoutInflater mLayoutInflater;
    /**
     * Refreshes the relative date text of bound rows; it is posted to through a Handler created
     * when the adapter is constructed.
     */
    private final IMRefreshHandler mRefreshHandler;
    private final IMChatsFragment mHelper;
    private final AbstractContactImageLoader<Long> mContactImageLoader;
    private final ContactDisplayUtils mContactDisplayUtils;
    /**
     * Read once in the constructor, so a change to the group IM setting only takes effect for a
     * newly built adapter.
     */
    private final boolean mIsGroupIMEnabled;
    /**
     * Turns conversation IDs into display-formatted phone numbers; fetched from the Koin container
     * when the adapter is created.
     */
    private final CommPortalPhoneNumberUtil mFormatter =
            KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);
    private final IMSystem mIMSystem;

    private static final Logger sLog = new Logger(IMChatsAdapter.class);

    /**
     * Constructs the adapter
     */
    public IMChatsAdapter(Context context,
                          AbstractContactImageLoader<Long> contactImageLoader,
                          ContactDisplayUtils contactDisplayUtils,
                          IMChatsFragment helper)
    {
        // No initial cursor and flags of 0, so CursorAdapter neither requeries nor registers a
        // content observer itself; rows appear only after a cursor is swapped or changed in.
        super(context, null,
              0);

        mLayoutInflater = LayoutInflater.from(context);
        mContactImageLoader = contactImageLoader;
        mContactDisplayUtils = contactDisplayUtils;
        // A no-argument Handler binds to the calling thread's Looper, so the adapter must be
        // constructed on a thread that has one, normally the UI thread.
        mRefreshHandler = new IMRefreshHandler(this, new Handler());
        mHelper = helper;

        mIsGroupIMEnabled = IMHelper.isGroupIMEnabled(mContext);
        mIMSystem = IMSystemHolder.getIMSystem(mContext);
    }

    /**
     * Bind the data for one row of the listing.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // The Tag was attached in newView, so this cast holds for every row this adapter created.
        Tag tag = (Tag) view.getTag();
        String name;
        // When group IM is disabled, group chat rows fall through to the one-to-one path below.
        if (mIsGroupIMEnabled && mHelper.getIsGroupChat(cursor))
        {
            bindViewForGroupChat(tag, cursor);
        }
        else
        {
            // Remember whether or not this cursor is for a roster request item
            final boolean hasInboundRosterRequest = mHelper.isRosterRequest(cursor);
            // The name is resolved before branching because all three non-group layouts display
            // it.
            name = getContactNameForContactId(cursor);
            if (hasInboundRosterRequest)
            {
                bindViewForInboundRosterRequest(tag, name);
            }
            else if (mHelper.inRoster(cursor) && mHelper.getType(cursor) == RosterPacket.ItemType.none)
            {
                // A roster entry whose subscription type is none has an invitation that is either
                // still pending or was rejected.
                bindViewForIncompleteRosterEntry(tag, cursor, name);
            }
            else
            {
                bindViewFor1to1Chat(tag, cursor, name);
            }
            // Date and badge are bound here for the three non-group layouts; the group branch
            // binds its own.
            bindViewDate(tag, cursor);
            bindViewBadgeCount(tag, cursor, hasInboundRosterRequest);

            // Bind the contact picture
            if (mHelper.getIsGroupMms(cursor))
            {
                // Group MMS conversations get a fixed group drawable instead of a looked-up
                // contact picture.
                tag.mContactOneToOnePicture.setImageResource(R.drawable.contact_group);
            }
            else
            {
                mContactImageLoader.setContactImage(mHelper.getContactId(cursor), tag.mContactOneToOnePicture);
            }
        }
    }

    /**
     * Take a cursor and return the name of the contact.  This is determined from a lookup on the
     * cursor.  If that doesn't succeed (for example the contact is deleted, or it's an unknown
     * contact) then the name is taken from the recipient list, or if that is not set at all, from
     * the conversation ID.
     *
     * @param cursor
     * @return String which is the name to display
     */
    private String getContactNameForContactId(Cursor cursor)
    {
        String value;
        // A null or zero contact ID means the conversation has no linked device contact, so no
        // contacts lookup is attempted.
        Long contactId = mHelper.getContactId(cursor);
        if (contactId != null && contactId != 0L)
        {
            Uri lookupUri =
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            try
            {
                value = mContactDisplayUtils.getDisplayName(lookupUri);
            }
            catch (ContactNotFoundException e)
            {
                sLog.e("Contact not found, finishing.  Look-up key: " + lookupUri);
                // An empty name makes the fallback below run, so a deleted contact still gets a
                // usable label.
                value = "";
            }
        }
        else if (mHelper.isRosterRequest(cursor))
        {
            // For an inbound roster request with no linked contact, the nickname from the request
            // is used.
            value = mHelper.getNick(cursor);
        }
        else
        {
            value = null;
        }

        // If we don't have a proper display name, use the Conversation and Recipient info
        if (Strings.isEmpty(value))
        {
            // Both the empty-string and null cases end up here and get a name built from the
            // conversation and recipient data.
            String[] conversationIds = mHelper.getConversationIds(cursor);
            StringBuilder formattedPhoneNumbers = new StringBuilder();
            for (String phoneNumber: conversationIds)
            {
                if (formattedPhoneNumbers.length() > 0)
                {
                    formattedPhoneNumbers.append(", ");
                }
                formattedPhoneNumbers.append(
                        mFormatter.formatNumberToDisplay(phoneNumber));
            }
            List<JidRosterEntry> recipients = mHelper.getRecipients(cursor);
            // Only the first conversation ID is passed, together with the recipient list, so the
            // array must hold at least one element.
            value = IMUtils.getDisplayName(conversationIds[0], recipients);
        }

        return value;
    }

    /**
     * Binds a group chat row: hides the one-to-one picture, presence and initials, shows the two
     * group picture slots, then binds subject, latest item text and badge.
     */
    private void bindViewForGroupChat(Tag tag, Cursor cursor)
    {
        // Hide 1-1 chat picture
        tag.mContactOneToOnePicture.setVisibility(View.GONE);
        tag.mContactOneToOnePictureContainer.setVisibility(View.GONE);

        // Hide presence indicator
        tag.mPresenceIndicator.setVisibility(View.GONE);

        // Hide other type of initials
        tag.mContactInitials.setVisibility(View.GONE);

        // Show group picture container
        tag.mContactOneGroupPicture.setVisibility(View.VISIBLE);
        tag.mContactOneGroupPictureContainer.setVisibility(View.VISIBLE);
        tag.mContactTwoGroupPicture.setVisibility(View.VISIBLE);
        tag.mContactTwoGroupPictureContainer.setVisibility(View.VISIBLE);
        // The group layout uses a flat list-colored background; the one-to-one paths put the
        // circle drawable back.
        tag.mContactPictureContainer.setBackgroundColor(mContext.getResources().getColor(R.color.LIST_BKG_COLOR));

        tag.mContactOneGroupPictureInitials.setVisibility(View.VISIBLE);
        tag.mContactTwoGroupPictureInitials.setVisibility(View.VISIBLE);

        // Bind date to item
        bindViewDate(tag, cursor);

        // Bind contact name
        tag.mContactName.setText(cursor.getString(IMCurrentChatsCursor.Query.COL_INDEX_SUBJECT));

        // Get the item table type from the cursor
        final int itemTableType = cursor.getInt(IMCurrentChatsCursor.Query.COL_INDEX_ITEM_TABLE_TYPE);

        // For item table type 3 the text is built from the latest group item; otherwise the
        // text of a normal message is bound.
        if (itemTableType == IMDBDefinition.ItemTable.TYPE_GROUP_ITEM_TABLE_ENTRY)
        {
            // Get the item type from the cursor.
            final int itemType = cursor.getInt(IMCurrentChatsCursor.Query.COL_INDEX_TYPE_ID);

            String participantName = null;
            // Only some group item types mention a participant, so the JID is looked up only when
            // the item text needs it.
            if (IMAdapter.groupItemTypeRequiresParticipantName(itemType))
            {
                // Use the participant JID from the cursor to retrieve the display name of the
                // person, falling back to the JID itself.
                String participantJid = cursor.getString(IMCurrentChatsCursor.Query.COL_INDEX_REMOTE_JID);
                if (participantJid != null)
                {
                    // Falls back to the raw JID when no display name is known, so the item text
                    // never has a missing name.
                    participantName = mIMSystem.jidToContactDisplayName(participantJid).getDisplayName();
                    if (participantName == null)
                    {
                        participantName = participantJid;
                    }
                }
            }

            String objectName = null;
            // Same lookup as for the participant, for the member the group event acts upon, such
            // as someone added or removed.
            if (IMAdapter.groupItemTypeRequiresObjectName(itemType))
            {
                String objectJid = cursor.getString(IMCurrentChatsCursor.Query.COL_INDEX_OBJECT_JID);
                if (objectJid != null)
                {
                    objectName = mIMSystem.jidToContactDisplayName(objectJid).getDisplayName();
                    if (objectName == null)
                    {
                        objectName = objectJid;
                    }
                }
            }

            // Get the group item text from the cursor.
            String groupItemText = cursor.getString(IMCurrentChatsCursor.Query.COL_INDEX_GROUP_ITEM_SUBJECT);

            // Bind the text.
            tag.mText.setText(IMAdapter.getGroupItemTextSpannable(mContext, itemType,
                                                                 participantName, objectName,
                                                                 groupItemText));
        }
        // Otherwise bind the text for a normal message.
        else
        {
            tag.mText.setText(mHelper.getText(cursor));
        }
        tag.mText.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the delivery line's space in the layout while showing
        // nothing.
        tag.mDelivery.setVisibility(View.INVISIBLE);
        // This later call decides the indicator's final state for group rows: its space is kept
        // but nothing is drawn.
        tag.mPresenceIndicator.setVisibility(View.INVISIBLE);

        // Query for this group chat information
        queryGroupChat(cursor, tag);

        // Bind the badge count.
        bindViewBadgeCount(tag, cursor, false);

    }

    private void queryGroupChat(Cursor cursor, Tag tag)
    {
        // Bind the group avatar
        List<JidRosterEntry> recipients = mHelper.getRecipients(cursor);
        // The first two recipients fill the two picture slots, and any further members are shown
        // as a count.
        bindGroupAvatar(recipients, tag);
    }

    @SuppressLint("SetTextI18n")
    private void bindGroupAvatar(List<JidRosterEntry> cursorData, Tag tag)
    {
        // With no recipients the method returns without touching the group pictures or the count
        // views.
        if (cursorData == null || cursorData.isEmpty())
        {
            return;
        }

        int totalItems = cursorData.size();
        // For example, 5 recipients fill two picture slots and set the count text to "+3"; with 2
        // or fewer the count views are hidden.
        if (totalItems > 2)
        {
            tag.mContactCountGroupPicture.setVisibility(View.VISIBLE);
            tag.mContactCountGroupText.setVisibility(View.VISIBLE);
            // add a plus to the users avatar that represents the number of other avatars
            int extraContacts = totalItems - 2;
            tag.mContactCountGroupText.setText("+" + extraContacts);
        }
        else
        {
            tag.mContactCountGroupPicture.setVisibility(View.GONE);
            tag.mContactCountGroupText.setVisibility(View.GONE);
        }

        // Counts how many picture slots have been filled: 0 selects the first slot, 1 the second.
        int cred=0;
        for (JidRosterEntry cursorItem : cursorData)
        {
            Long groupContactId = cursorItem.getContactId();
            if (cred == 0)
            {
                mContactImageLoader.setContactImage(groupContactId, tag.mContactOneGroupPicture);
                tag.mContactOneGroupPictureInitials.setText(
                        Utils.initialsFromName(cursorItem.displayName));
            }
            else
            {
                mContactImageLoader.setContactImage(groupContactId, tag.mContactTwoGroupPicture);
                tag.mContactTwoGroupPictureInitials.setText(
                        Utils.initialsFromName(cursorItem.displayName));
            }

            // Stops after the second slot is filled, so only the first two list entries are ever
            // shown.
            if (++cred == 2)
            {
                return;
            }
        }

        // Only one recipient, so the second slot is cleared.
        tag.mContactTwoGroupPicture.setImageDrawable(null);
        // Reached only with exactly one recipient, since an empty list returned early and two or
        // more return inside the loop.
        tag.mContactTwoGroupPictureInitials.setText("");
    }

    /**
     * Binds a one-to-one chat row: restores the single picture and initials, hides all group
     * views, then chooses what the text line shows.
     */
    private void bindViewFor1to1Chat(Tag tag, Cursor cursor, String name)
    {
        // Show 1-1 chat picture
        tag.mContactOneToOnePicture.setVisibility(View.VISIBLE);
        tag.mContactOneToOnePictureContainer.setVisibility(View.VISIBLE);

        // Show presence indicator
        tag.mPresenceIndicator.setVisibility(View.VISIBLE);

        // Show initials in case the face icon hasn't been loaded
        tag.mContactInitials.setVisibility(View.VISIBLE);

        // Hide group chat pictures
        tag.mContactOneGroupPicture.setVisibility(View.GONE);
        tag.mContactOneGroupPictureContainer.setVisibility(View.GONE);
        tag.mContactTwoGroupPicture.setVisibility(View.GONE);
        tag.mContactTwoGroupPictureContainer.setVisibility(View.GONE);
        tag.mContactCountGroupPicture.setVisibility(View.GONE);
        tag.mContactCountGroupText.setVisibility(View.GONE);

        // Hide group initials
        tag.mContactOneGroupPictureInitials.setVisibility(View.GONE);
        tag.mContactTwoGroupPictureInitials.setVisibility(View.GONE);

        // Bind full name
        tag.mContactName.setText(name);

        // Bind initials
        tag.mContactInitials.setText(Utils.initialsFromName(name));
        // Change back to the original background for the 1-1 chats
        tag.mContactPictureContainer.setBackground(mContext.getResources()
                .getDrawable(R.drawable.circle_image_background));

        // Bind text
        CharSequence text = mHelper.getText(cursor);
        int textVisibility;
        int deliveryVisibility;
        // See if there's a delivery failure
        Long delivery = mHelper.getDeliveryReport(cursor);
        // Any delivery report other than NONE is treated as a failure; the failure message
        // replaces the message text.
        if ((delivery != null) && (delivery != IMDBDefinition.ItemTable.DeliveryReport.NONE.getValue()))
        {
            tag.mDelivery.setText(IMAdapter.getDeliveryFailureMessage(mContext, false));
            textVisibility = View.GONE;
            deliveryVisibility = View.VISIBLE;
        }
        else if ((mHelper.getItemType(cursor) != null) && (mHelper.getItemType(cursor) == IMDBDefinition.ItemTable.TYPE_FILE_TRANSFER))
        {
            // This is an IM with attached file so generate the appropriate text
            tag.mText.setText(IMHelper.fileTransferTextForDisplay(mContext,
                    (mHelper.getDirection(cursor) == IMDBDefinition.ItemTable.DIRECTION_RECEIVED),
                    mHelper.getFileTransferStatus(cursor),
                    mHelper.getFileTransferFilename(cursor),
                    mHelper.getFileTransferSize(cursor)));
            // The generated file transfer text depends on direction, transfer status, file name
            // and size.
            textVisibility = View.VISIBLE;
            deliveryVisibility = View.GONE;
        }
        // Else if there is an ordinary text message to display
        else if (text != null)
        {
            // Bind chat text
            tag.mText.setText(text);
            // A null edited value means the column holds nothing, and the text's styling is left
            // as just set.
            Integer edited = mHelper.getEdited(cursor);
            if (edited != null)
            {
                // Highlight the text if the message has been edited
                IMUtils.highlightEditedText(tag.mText, edited > 0, tag.mTypeface);
            }
            textVisibility = View.VISIBLE;
            deliveryVisibility = View.GONE;
        }
        else
        {
            // Hide chat text
            textVisibility = View.GONE;
            deliveryVisibility = View.GONE;
        }
        // Visibilities are applied once here after the branches chose them, so each path sets both
        // views.
        tag.mText.setVisibility(textVisibility);
        tag.mDelivery.setVisibility(deliveryVisibility);

        // Bind presence indicator
        int level = mHelper.getPresenceLevel(cursor);
        // Level 0 means no presence to show; any other value selects that level of the indicator
        // drawable.
        if (level != 0)
        {
            tag.mPresenceIndicator.setImageLevel(level);
            tag.mPresenceIndicator.setVisibility(View.VISIBLE);
        }
        else
        {
            tag.mPresenceIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Binds an inbound contact request: one-to-one picture, the requester's name, and a fixed
     * request text.
     */
    private void bindViewForInboundRosterRequest(Tag tag, String name)
    {
        showOneToOnePictureViews(tag);
        tag.mDelivery.setVisibility(View.GONE);
        tag.mContactName.setText(name);
        tag.mText.setText(R.string.im_contact_request);
        tag.mText.setVisibility(View.VISIBLE);
    }

    private void bindViewForIncompleteRosterEntry(Tag tag, Cursor cursor, String name)
    {
        int message;
        // Status 0 shows the invitation as rejected; any other status shows it as still waiting
        // for a response.
        if (mHelper.getStatus(cursor) == 0)
        {
            message = R.string.im_invitation_rejected;
        }
        else
        {
            message = R.string.im_waiting_invitation_response;
        }
        tag.mText.setText(message);
        tag.mText.setVisibility(View.VISIBLE);
        tag.mContactName.setText(name);
        showOneToOnePictureViews(tag);
        tag.mDelivery.setVisibility(View.GONE);
    }

    /**
     * Shows the single picture and hides every group view, for rows not bound as 1-1 chats.
     */
    private void showOneToOnePictureViews(Tag tag)
    {
        tag.mContactOneToOnePicture.setVisibility(View.VISIBLE);
        tag.mContactOneToOnePictureContainer.setVisibility(View.VISIBLE);
        tag.mContactOneGroupPicture.setVisibility(View.GONE);
        tag.mContactOneGroupPictureContainer.setVisibility(View.GONE);
        tag.mContactTwoGroupPicture.setVisibility(View.GONE);
        tag.mContactTwoGroupPictureContainer.setVisibility(View.GONE);
        tag.mContactCountGroupPicture.setVisibility(View.GONE);
        tag.mContactCountGroupText.setVisibility(View.GONE);
        tag.mContactOneGroupPictureInitials.setVisibility(View.GONE);
        tag.mContactTwoGroupPictureInitials.setVisibility(View.GONE);
        tag.mContactPictureContainer.setBackground(mContext.getResources()
                .getDrawable(R.drawable.circle_image_background));
    }

    private void bindViewDate(Tag tag, Cursor cursor)
    {
        Long date = mHelper.getDate(cursor);
        // With no date the text is cleared, so a recycled row does not keep the previous
        // conversation's date.
        if (date == null)
        {
            tag.mDate.setText("");
        }
        else
        {
            // Binding goes through the refresh handler so that relative dates can be updated
            // later.
            mRefreshHandler.bindTime(mContext, date, tag.mDate);
        }
    }

    private void bindViewBadgeCount(Tag tag, Cursor cursor, boolean hasInboundRosterRequest)
    {
        Integer count = mHelper.getCount(cursor);
        // Any non-null count, zero included, highlights the row; so does a pending roster request
        // even without a count.
        final boolean highlight = hasInboundRosterRequest || count != null;

        // Highlight the name and show the badge if there is a roster request or a count
        if (highlight)
        {
            tag.mContactName.setTextColor(
                    mContext.getResources().getColor(R.color.BRAND_COLOR_PRIMARY));
            // Bold is applied on top of the current typeface; the normal case below resets with a
            // null typeface so the bold does not stick on recycled rows.
            tag.mContactName.setTypeface(tag.mContactName.getTypeface(), Typeface.BOLD);
        }
        else
        {
            tag.mContactName.setTextColor(
                    mContext.getResources().getColor(R.color.TEXT_COLOR_PRIMARY));
            tag.mContactName.setTypeface(null, Typeface.NORMAL);
        }

        // The badge shows whenever the name is highlighted, so name styling and badge never
        // disagree.
        tag.mCount.setVisibility(highlight ? View.VISIBLE : View.GONE);
    }

    public void expireImageCache()
    {
        // Drops cached contact pictures so later binds load them again.
        mContactImageLoader.expireCache();
    }

    @Override
    public View newView(Context context,
                        Cursor cursor,
                        ViewGroup parent)
    {
        // Each row's child views are looked up once here and kept in a Tag, so bindView can
        // restyle recycled rows without searching the view tree again.
        View v = mLayoutInflater.inflate(R.layout.im_chat_list_item, null);
        Tag tag = new Tag();
        tag.mContactOneToOnePicture = (ImageView)v.findViewById(R.id.contactOneToOnePicture);
        tag.mContactName = (TextView)v.findViewById(R.id.contactName);
        tag.mPresenceIndicator = (ImageView)v.findViewById(R.id.presenceIndicator);
        tag.mDate = (TextView)v.findViewById(R.id.itemDate);
        tag.mText = (TextView)v.findViewById(R.id.itemText);
        tag.mDelivery = (TextView)v.findViewById(R.id.itemDelivery);
        tag.mCount = (ImageView)v.findViewById(R.id.itemCount);

        // Save initial typeface for highlighting edited text
        tag.mTypeface = tag.mText.getTypeface();

        tag.mContactInitials = (TextView)v.findViewById(R.id.chat_item_contact_initials);
        tag.mContactOneGroupPicture = (CircleImageView)v.findViewById(R.id.contactOneGroupPicture);
        tag.mContactTwoGroupPicture = (CircleImageView)v.findViewById(R.id.contactTwoGroupPicture);
        tag.mContactCountGroupPicture = (CircleImageView)v.findViewById(R.id.contactCountGroupPicture);
        tag.mContactPictureContainer = (FrameLayout)v.findViewById(R.id.contactPictureContainer);
        tag.mContactCountGroupText = (TextView)v.findViewById(R.id.contactCountGroupText);
        tag.mContactOneGroupPictureInitials = (TextView)v.findViewById(R.id.contactOneGroupPictureInitials);
        tag.mContactTwoGroupPictureInitials = (TextView)v.findViewById(R.id.contactTwoGroupPictureInitials);
        tag.mContactOneGroupPictureContainer = (FrameLayout)v.findViewById(R.id.contactOneGroupPictureContainer);
        tag.mContactTwoGroupPictureContainer = (FrameLayout)v.findViewById(R.id.contactTwoGroupPictureContainer);
        tag.mContactOneToOnePictureContainer = (FrameLayout)v.findViewById(R.id.contactOneToOnePictureContainer);
        // bindView reads this Tag back on every bind of this row.
        v.setTag(tag);
        return v;
    }

    /** UI items from the list item view(s). */
    public static class Tag
    {
        ImageView mContactOneToOnePicture;
        TextView mContactName;
        TextView mContactInitials;
        ImageView mPresenceIndicator;
        TextView mDate;
        TextView mText;
        TextView mDelivery;
        ImageView mCount;
        /**
         * The message text's typeface as inflated, used as the baseline when toggling edited-text
         * highlighting.
         */
        Typeface mTypeface;
        CircleImageView mContactOneGroupPicture;
        CircleImageView mContactTwoGroupPicture;
        CircleImageView mContactCountGroupPicture;
        FrameLayout mContactPictureContainer;
        TextView mContactCountGroupText;
        FrameLayout mContactOneGroupPictureContainer;
        FrameLayout mContactTwoGroupPictureContainer;
        TextView mContactOneGroupPictureInitials;
        TextView mContactTwoGroupPictureInitials;
        FrameLayout mContactOneToOnePictureContainer;
    }
}
