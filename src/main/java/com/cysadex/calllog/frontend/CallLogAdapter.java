/*
 * Backs the call log list: each CallListEntry becomes a row showing name, number detail, time,
 * call-type icon, picture, presence, and a dropdown with call, chat or SMS, meeting and
 * view-or-add-contact actions. getView binds an entry to a recycled row through a Tag holder. The
 * holder is also set as the tag of each clickable child, so the shared listeners read its position
 * and call getItem to find their entry. Only one row is expanded at a time: mDropdownItem holds
 * the expanded entry's id, and the mExpanded/mPhoneInExpandedItem/mCurrentShortTime fields hold
 * that row's views so it can be collapsed when another row opens. Actions are handed to the owning
 * CallLogFragment, and setContents replaces the whole data set.
 */
package com.cysadex.calllog.frontend;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.avatar.NumberContactImageLoader;
import com.cysadex.call.SipStore;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.TimeUtils;
import com.cysadex.common.Utils;
import com.cysadex.common.frontend.SMSHelper;
import com.cysadex.contacts.ChatHelper;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.contacts.ContactName;
import com.cysadex.contacts.ContactNameNumber;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.CallListEntry;
import com.cysadex.engine.MailboxDBDefinition;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;
import com.cysadex.util.frontend.ViewUtils;
import com.cysadex.util.tinted.TintedImageView;
import com.cysadex.vm.exceptions.AccountException;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.Nullable;
import org.koin.java.KoinJavaComponent;

/**
 * The adapter inflates its own row layout in getView, so the text view resource passed to the
 * constructor only reaches the ArrayAdapter superclass.
 */
public class CallLogAdapter extends ArrayAdapter<CallListEntry>
{
    private static final Logger sLog = new Logger(CallLogAdapter.class);

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private final CommPortalPhoneNumberUtil mFormatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);
    private final NumberContactImageLoader mContactImageLoader;
    private final TimeUtils mTimeUtils;
    private final CallLogFragment mOwningFragment;
    private final ContactDisplayUtils mContactDisplayUtils = KoinJavaComponent.get(ContactDisplayUtils.class);
    private final SipStore mSipStore;

    private final ChatHelper mChatHelper;

    /**
     * These four fields describe the currently expanded row: its dropdown, its phone icon, its
     * time view and the short time text to restore on collapse. They are written both in getView,
     * when the bound entry is the expanded one, and in the dropdown listener.
     */
    private View mPhoneInExpandedItem;
    private FrameLayout mExpandedDropdownMenu;
    private String mCurrentShortTime;
    private TextView mExpendedCallTime;

    /**
     * View holder kept as the row's tag and as the tag of its clickable children, so any listener
     * can get from the clicked view back to the row's views and entry.
     */
    static class Tag
    {
        ImageView mContactPicture;
        TintedImageView mPhone;
        TextView mContactName;
        TextView mNumberDetail;
        TextView mCallTime;
        ImageView mType;
        /**
         * Adapter position from the last bind; listeners pass it to getItem, so it must be
         * refreshed on every bind of a recycled row.
         */
        int mPosition;
        RelativeLayout mCallLogDetailsContainer;
        ImageView mPresenceIndicator;
        TextView mContactInitials;
        /**
         * Entry id from the last bind; it is compared with mDropdownItem to decide whether this
         * row is the expanded one.
         */
        int mItemId;

        FrameLayout mDropdownMenu;
        LinearLayout mDropdownCallButton;
        LinearLayout mDropdownChatButton;
        LinearLayout mDropdownMeetingButton;
        LinearLayout mDropdownViewButton;

        TextView mDropdownViewText;
        TextView mDropdownChatText;

        TintedImageView mDropdownChatImage;
    }

    /**
     * Last call button pressed. It stays disabled until another call button is pressed or
     * enablePreviouslyClickedCallButton matches its entry id.
     */
    private View mClickedCallButton;
    /**
     * Id of the expanded entry, or -1 when no row is expanded. Ids rather than positions are
     * stored so the expansion follows the entry when the list contents change.
     */
    private int mDropdownItem = -1;

    /*
     * Constructor for the adapter
     */
    public CallLogAdapter(Context context, NumberContactImageLoader contactImageLoader, CallLogFragment owningFragment,
                          int textViewResourceId)
    {
        super(context, textViewResourceId);

        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mContactImageLoader = contactImageLoader;

        mTimeUtils = new TimeUtils(context);

        mSipStore = SipStore.getInstance(context);

        mOwningFragment = owningFragment;
        // The chat helper shares this adapter's SipStore and display utils, and decides below
        // whether the inline chat action is offered.
        mChatHelper = new ChatHelper(mContext, mSipStore, mContactDisplayUtils);
    }

    /**
     * Creates a new view holder and tie it to the view.
     * We keep a reference to the infrequently-updated information held on each row to avoid the time-consuming inflate operations
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Tag holder;
        View row;
        int type;

        // contactNameNumber is the entry's first contact name, or null when there is no entry or
        // it has no names. In that case chatUri is also null.
        CallListEntry entry = getItem(position);

        ContactNameNumber contactNameNumber = entry != null && entry.contactNames.size() > 0 ?
                entry.contactNames.get(0) :
                null;

        Uri chatUri = getLookupUriFromContactNameNumber(contactNameNumber);

        // reuse existing row holder if possible
        if (convertView == null)
        {
            // Rows are inflated without a parent. Listeners and tags that do not depend on the
            // entry are wired only here, once per new row.
            row = mLayoutInflater.inflate(R.layout.call_list_item, null);

            holder = new Tag();

            // Get reference to the call log entry data
            holder.mContactPicture = (ImageView) row.findViewById(R.id.call_log_contact_picture);
            holder.mPhone = (TintedImageView) row.findViewById(R.id.call_log_phone);
            holder.mType = (ImageView) row.findViewById(R.id.call_log_type);
            holder.mContactName = (TextView) row.findViewById(R.id.name_label);
            holder.mCallTime = (TextView) row.findViewById(R.id.time_label);
            holder.mNumberDetail = (TextView) row.findViewById(R.id.detail_label);
            holder.mCallLogDetailsContainer = (RelativeLayout) row.findViewById(R.id.call_log_item_closed_layout);
            holder.mPresenceIndicator = (ImageView) row.findViewById(R.id.presenceIndicator);
            holder.mContactInitials = (TextView) row.findViewById(R.id.call_log_item_initials);
            holder.mDropdownMenu = (FrameLayout) row.findViewById(R.id.call_log_dropdown_layout);
            holder.mDropdownCallButton = (LinearLayout) row.findViewById(R.id.call_log_dropdown_call_button);
            holder.mDropdownChatButton = (LinearLayout) row.findViewById(R.id.call_log_dropdown_chat_button);
            holder.mDropdownMeetingButton = (LinearLayout) row.findViewById(R.id.call_log_dropdown_meeting_button);
            holder.mDropdownViewButton = (LinearLayout) row.findViewById(R.id.call_log_dropdown_view_button);
            holder.mDropdownChatImage = (TintedImageView) row.findViewById(R.id.call_log_dropdown_chat_image);
            holder.mDropdownViewText = (TextView) row.findViewById(R.id.call_log_dropdown_view_text);
            holder.mDropdownChatText = (TextView) row.findViewById(R.id.call_log_dropdown_chat_text);

            // The dropdown call button and the row's phone icon share one listener; each carries
            // the holder so the listener can find the entry.
            holder.mDropdownCallButton.setOnClickListener(mPhoneOnClickListener);
            holder.mDropdownCallButton.setTag(holder);

            holder.mPhone.setOnClickListener(mPhoneOnClickListener);
            holder.mPhone.setTag(holder);

            row.setTag(holder);
        }
        else
        {
            // A recycled row already has its holder and fixed listeners, so only the per-entry
            // state below needs setting.
            holder = (Tag) convertView.getTag();
            row = convertView;
        }

        // Position and id are overwritten on every bind because a recycled row may now show a
        // different entry.
        holder.mPosition = position;
        holder.mItemId = entry.id;

        // If the contact is an address-book contact, set up the 'view contact' button in
        // the expanded area, otherwise set it up as an add contact button.
        boolean contactKnown = false;

        // The contact counts as known as soon as any of the entry's contact names has a contact
        // id.
        for (ContactName contactName: entry.contactNames)
        {
            if (contactName.getContactId() != null)
            {
                contactKnown = true;
                break;
            }
        }

        if (contactKnown)
        {
            // For a known contact the button opens the contact. Otherwise the same button, with
            // different text, offers to add the number as a contact.
            holder.mDropdownViewButton.setOnClickListener(mViewButtonOnClickListener);
            holder.mDropdownViewText.setText(R.string.call_history_item_view);
            holder.mDropdownViewButton.setTag(holder);
        }
        else
        {
            holder.mDropdownViewButton.setOnClickListener(mAddButtonOnClickListener);
            holder.mDropdownViewText.setText(R.string.call_history_item_add);
            holder.mDropdownViewButton.setTag(holder);
        }

        // Set the presence indicator status. If we have no presence information for this call log entry,
        // hide the indicator (but leave it in the layout so the name of the contact doesn't move).
        if (entry.presence.size() == 1)
        {
            // The presence level is only applied when there is exactly one presence record. With
            // zero or several records the indicator is made invisible rather than gone, so the
            // name does not shift.
            holder.mPresenceIndicator.setImageLevel(entry.presence.get(0).presence.level);
        }
        holder.mPresenceIndicator.setVisibility(entry.presence.size() == 1
                ? View.VISIBLE
                : View.INVISIBLE);

        // Set the title and subtitle (number/abbreviated name/SIP)
        String name = CallLogUtils.updateCallLogContact(mContext,
                                                        mContactDisplayUtils,
                                                        mFormatter,
                                                        entry.contactNames,
                                                        entry.number,
                                                        entry.serverName,
                                                        holder.mNumberDetail,
                                                        null);
        // updateCallLogContact returns the title text and also fills mNumberDetail as a side
        // effect.
        holder.mContactName.setText(name);

        // Display the date / time the call log entry was received
        String date = mTimeUtils.getDateFromLongForList(entry.date);

        // Display the longer date/time text in the expanded area
        String longDate = mTimeUtils.getDateFromLongForDetails(entry.date);

        // IM capability also requires exactly one presence record. With two records the entry is
        // treated as not IM capable.
        boolean imCapable = entry.presence.size() == 1 && entry.presence.get(0).presence.isImCapable();

        SMSHelper smsHelper = new SMSHelper(mContext);

        // If Integrated SMS is enabled - 2 cases arise:
        // 1. If the selected entry is IM capable, then open an IM based
        // session.
        // 2. If the selected entry is not IM capable, then show an SMS screen.

        holder.mDropdownChatButton.setVisibility(View.VISIBLE);

        // If the user has not turned on the Integrated SMS capability and the entry is IM capable,
        // offer a chat.

        if ((!IMHelper.isIntegratedSmsEnabled(mOwningFragment.getActivity())) && (imCapable))
        {
            // The branches are tried in order and the first match wins. For example, with
            // integrated SMS enabled and signed in and an entry that is not IM capable, the first
            // three conditions fail and the fourth picks SMS. With none matching, the chat button
            // is hidden.
            holder.mDropdownChatImage.setImageResource(R.drawable.message_chat);
            holder.mDropdownChatText.setText(R.string.call_history_item_chat);
            holder.mDropdownChatButton.setOnClickListener(mOnChatButtonClickedListener);
            holder.mDropdownChatButton.setTag(holder);
        }

        // Otherwise, if the user has not signed in to Integrated SMS and the number is SMS capable,
        // offer an SMS.
        else if ((!IMHelper.isIntegratedSmsEnabledAndSignedIn(mOwningFragment.getActivity())) && (entry.number != null && !Strings.isEmpty(entry.number))
            && smsHelper.shouldEnableSmsButtonForNumber(entry.number))
        {
            // Reached only when the number is non-empty and SMSHelper accepts it for SMS.
            holder.mDropdownChatText.setText(R.string.call_history_item_sms);
            holder.mDropdownChatImage.setImageResource(R.drawable.message_sms);
            holder.mDropdownChatButton.setOnClickListener(mOnSmSButtonClickedListener);
            holder.mDropdownChatButton.setTag(holder);
        }

        // Case 3: If IM is capable for the recieved number, perform a chat action
        else if (IMHelper.isIntegratedSmsEnabledAndSignedIn(mOwningFragment.getActivity()) && (imCapable)) {
            holder.mDropdownChatImage.setImageResource(R.drawable.message_chat);
            holder.mDropdownChatText.setText(R.string.call_history_item_chat);
            // This listener reads entry.presence.get(0), which is safe here because imCapable
            // implies exactly one presence record.
            holder.mDropdownChatButton.setOnClickListener(mOnIntegratedChatButtonClickedListener);
            holder.mDropdownChatButton.setTag(holder);
        }

        // Case 4: If we have signed into Integrated SMS and the received number is not IM capable, then show
        // Chat option as SMS.
        else if (IMHelper.isIntegratedSmsEnabledAndSignedIn(mOwningFragment.getActivity()) && (!imCapable))
        {
            holder.mDropdownChatText.setText(R.string.call_history_item_sms);
            holder.mDropdownChatImage.setImageResource(R.drawable.message_sms);
            holder.mDropdownChatButton.setOnClickListener(mOnSmSButtonClickedListener);
            holder.mDropdownChatButton.setTag(holder);
        }
        // Otherwise if none of the cases are true, hide the chat button.
        else
        {
            // This is the only branch that hides the chat button; it was made visible before the
            // chain so recycled rows do not stay hidden.
            holder.mDropdownChatButton.setOnClickListener(null);
            holder.mDropdownChatButton.setVisibility(View.GONE);
        }

        // Set the inline chat button if chat is allowed
        if (mChatHelper.isAutoPopulateAllowedForContact(chatUri))
        {
            // This check runs after the chain and overrides whichever branch was chosen, even the
            // hidden one, whenever ChatHelper allows chat for the contact's lookup URI. That URI
            // is null unless the first contact name has both an id and a lookup key.
            holder.mDropdownChatText.setText(R.string.call_history_item_chat);
            holder.mDropdownChatImage.setImageResource(R.drawable.message_chat);
            holder.mDropdownChatButton.setOnClickListener(mOnChatButtonClickedListener);
            holder.mDropdownChatButton.setTag(holder);
            holder.mDropdownChatButton.setVisibility(View.VISIBLE);
        }

        // Set the inline meeting button if meetings are allowed
        if (mOwningFragment.getAccessionMeetingHelper() != null &&
                mOwningFragment.getAccessionMeetingHelper().areMeetingAndIMAllowed() &&
                contactKnown)
        {
            // The meeting action needs a meeting helper, permission for both meetings and IM, and
            // a known address-book contact.
            holder.mDropdownMeetingButton.setOnClickListener(mOnMeetingButtonClickedListener);
            holder.mDropdownMeetingButton.setVisibility(View.VISIBLE);
            holder.mDropdownMeetingButton.setTag(holder);
        }
        else
        {
            holder.mDropdownMeetingButton.setVisibility(View.GONE);
            // The tag is set in both branches so the holder stays attached whatever a recycled row
            // showed before.
            holder.mDropdownMeetingButton.setTag(holder);
        }

        // Set the icon denoting if the call log entry was inbound / outbound / missed etc.
        type = entry.type;
        // The type icon is a level-list style drawable: entry.type becomes the drawable level, and
        // the level picks the icon.
        holder.mType.getDrawable().setLevel(type);

        // Display the photo. If we have a number, load the contact image for it, otherwise
        // leave the picture blank (and disable the phone button).
        if (!Strings.isEmpty(entry.number))
        {
            // With a number, the picture is loaded and the phone icon is fully opaque and enabled.
            // Without one, the picture loader gets null, and the icon is disabled at alpha 100 of
            // 255.
            mContactImageLoader.setContactImage(entry.number, holder.mContactPicture);
            holder.mPhone.setEnabled(true);
            holder.mPhone.setAlpha(255);
        }
        else
        {
            mContactImageLoader.setContactImage(null, holder.mContactPicture);
            holder.mPhone.setEnabled(false);
            holder.mPhone.setAlpha(100);
        }

        // Restores expansion on rebind. If this entry is the expanded one, the dropdown shows, the
        // phone icon hides and the long time replaces the short one. This row's views also become
        // the expanded-row references, so a later tap on another row can collapse it.
        if (entry.id == mDropdownItem)
        {
            holder.mDropdownMenu.setVisibility(View.VISIBLE);
            holder.mPhone.setVisibility(View.GONE);

            mExpandedDropdownMenu = holder.mDropdownMenu;
            mPhoneInExpandedItem = holder.mPhone;
            mExpendedCallTime = holder.mCallTime;
            mCurrentShortTime = date;

            holder.mCallTime.setText(longDate);
        }
        else
        {
            holder.mDropdownMenu.setVisibility(View.GONE);
            holder.mPhone.setVisibility(View.VISIBLE);

            holder.mCallTime.setText(date);
        }

        holder.mCallLogDetailsContainer.setOnClickListener(dropdownListener(date, longDate));
        // Long clicks on the container are not consumed
        holder.mCallLogDetailsContainer.setOnLongClickListener(v -> false);
        // A new click listener is built on every bind so it captures this entry's short and long
        // date strings.
        holder.mCallLogDetailsContainer.setTag(holder);

        // Display the initials of the contact.
        String initials = Utils.initialsFromName(name);
        // Initials come from the displayed title, so they follow whatever name or number
        // updateCallLogContact chose.
        holder.mContactInitials.setText(initials);

        return row;
    }

    /**
     * Builds a contacts lookup URI only when both the contact id and the lookup key are present;
     * otherwise it returns null, which callers take to mean the entry is not an address-book
     * contact.
     */
    @Nullable
    private Uri getLookupUriFromContactNameNumber(ContactNameNumber contactNameNumber)
    {
        Uri chatUri = null;
        if (contactNameNumber != null &&
            contactNameNumber.getContactLookupKey() != null &&
            contactNameNumber.getContactId() != null)
        {
            chatUri = ContactsContract.Contacts.getLookupUri(contactNameNumber.getContactId(),
                                                             contactNameNumber.getContactLookupKey());
        }
        return chatUri;
    }

    /**
     * Opens the contact for the entry's number. An AccountException is logged and passed to its
     * own handle method with the fragment's activity.
     */
    private final View.OnClickListener mViewButtonOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Tag holder = (Tag) v.getTag();
            CallListEntry entry = getItem(holder.mPosition);

            try
            {
                mOwningFragment.getContactsInterface().getHelper().handleViewContactPressed(mOwningFragment.getActivity(),
                                                                                            mOwningFragment.getMailboxId(),
                                                                                            entry.number,
                                                                                            mOwningFragment.getAccountInterface());
            }
            catch (AccountException e)
            {
                sLog.i("Account error");
                e.handle(mOwningFragment.getActivity());
            }
        }
    };

    /**
     * Starts adding the entry's number as a contact, with the same AccountException handling as
     * the view button.
     */
    private final View.OnClickListener mAddButtonOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Tag holder = (Tag) v.getTag();
            CallListEntry entry = getItem(holder.mPosition);

            try
            {
                mOwningFragment.getContactsInterface().getHelper().handleAddToContactPressed(mOwningFragment.getActivity(),
                                                                                             mOwningFragment.getMailboxId(),
                                                                                             entry.number,
                                                                                             0,
                                                                                             null,
                                                                                             mOwningFragment.getAccountInterface());
            }
            catch (AccountException e)
            {
                sLog.i("Account error");
                e.handle(mOwningFragment.getActivity());
            }
        }
    };

    private final View.OnClickListener mPhoneOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Tag holder = (Tag) v.getTag();
            CallListEntry entry = getItem(holder.mPosition);

            sLog.user("Making call from call log to ", entry.number);

            // Direct dial is used for every non-outgoing entry and for server entries. An
            // outgoing, non-server entry gives false.
            boolean directDial = (entry.type != MailboxDBDefinition.CallList.TYPE_OUTGOING) || entry.isServer;
            // The entry id goes with the call so enablePreviouslyClickedCallButton can later
            // re-enable this button.
            mOwningFragment.makeCall(entry.number,
                                     holder.mContactName.getText().toString(),
                                     directDial,
                                     entry.id);

            // The previously pressed button is re-enabled before this one is disabled, so at most
            // one call button is disabled at a time.
            if (mClickedCallButton != null)
            {
                mClickedCallButton.setEnabled(true);
            }

            mClickedCallButton = v;
            v.setEnabled(false);

            // The analytics event records the call type of the entry that was called back.
            AnalyticsAgent.logEvent("CL call back",
                                    "Type of call",
                                    AnalyticsUtils.calcValueForCallType(entry.type));
        }
    };

    /**
     * Enable the call button of a call log entry the user has recently clicked.
     * @param callId The id of the call log entry we want to re-enable
     */
    public void enablePreviouslyClickedCallButton(int callId)
    {
        // The button is only re-enabled when the entry now at the holder's stored position has the
        // given id. If the row was recycled for another entry, or the id differs, the button stays
        // disabled.
        if (mClickedCallButton != null)
        {
            sLog.i("enablePreviouslyClickedCallButton ", callId);
            Tag holder = (Tag)mClickedCallButton.getTag();
            CallListEntry entry = getItem(holder.mPosition);

            if (callId == entry.id)
            {
                mClickedCallButton.setEnabled(true);
            }
        }
    }

    /**
     * Handle the on click events for the show/hide expanded view container
     */
    private View.OnClickListener dropdownListener(final String date, final String longDate)
    {
        return view -> {
            // The holder is read from the tag of the clicked container's parent view rather than
            // from the container itself.
            Tag holder = (Tag) ((View) view.getParent()).getTag();
            if (mDropdownItem == holder.mItemId)
            {
                // if the expanded view is being shown, hide it and set mDropdownItem to -1 for the
                // next call log that should expand
                if (ViewUtils.isVisible(holder.mDropdownMenu))
                {
                    // Tapping the expanded row collapses it and puts back its phone icon and short
                    // time.
                    ViewUtils.collapse(holder.mDropdownMenu);
                    holder.mPhone.setVisibility(View.VISIBLE);

                    holder.mCallTime.setText(date);
                }
                // The expansion state is cleared even if the menu was already hidden, so the next
                // tap on any row expands it.
                mExpandedDropdownMenu = null;
                mDropdownItem = -1;
            }
            else
            {
                // if another call log has been expanded already then hide it
                if (mExpandedDropdownMenu != null)
                {
                    // Another row is expanded: it is collapsed first, and its time view gets back
                    // the short text saved when it opened. For example, with row A expanded and
                    // row B tapped, A shows its short date again before B opens.
                    if (ViewUtils.isVisible(mExpandedDropdownMenu))
                    {
                        ViewUtils.collapse(mExpandedDropdownMenu);

                        mPhoneInExpandedItem.setVisibility(View.VISIBLE);

                        mExpendedCallTime.setText(mCurrentShortTime);
                    }
                }

                // Make sure the expanded view is not already being shown
                if (!ViewUtils.isVisible(holder.mDropdownMenu))
                {
                    // The new row is expanded only if its dropdown is not already visible. Its
                    // views and short date are then saved so it can be collapsed the same way
                    // later.
                    ViewUtils.expand(holder.mDropdownMenu);
                    holder.mPhone.setVisibility(View.GONE);

                    // Save the current expanded/visible call log's state.
                    mExpendedCallTime = holder.mCallTime;

                    // Recording the id lets getView redraw this row as expanded after scrolling or
                    // a data change.
                    mDropdownItem = holder.mItemId;
                    mExpandedDropdownMenu = holder.mDropdownMenu;
                    mPhoneInExpandedItem = holder.mPhone;
                    mCurrentShortTime = date;

                    holder.mCallTime.setText(longDate);
                }
            }
        };
    }

    private final View.OnClickListener mOnChatButtonClickedListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            Tag holder = (Tag) v.getTag();
            final CallListEntry entry = getItem(holder.mPosition);

            // Entries with no contact names do nothing here.
            if (entry != null && entry.contactNames.size() > 0)
            {
                final ContactNameNumber contactNameNumber = entry.contactNames.get(0);
                Uri chatUri = getLookupUriFromContactNameNumber(contactNameNumber);

                // Not an address-book contact: there is no contact to read a chat address from,
                // so chat to the entry's own IM address.
                if (chatUri == null)
                {
                    // Without a lookup URI there is no contact to read a chat address from, so the
                    // action falls through to the entry's own IM or SMS address.
                    mOnIntegratedChatButtonClickedListener.onClick(v);
                    return;
                }

                String displayName = contactNameNumber.getName();

                // startChat reports through these callbacks. A progress dialog shows before the
                // address is generated and hides on failure; a generated address goes to the
                // fragment, and a retrieved address opens the conversation directly.
                mChatHelper.startChat(chatUri, displayName, new ChatHelper.StartChatListener()
                {
                    @Override
                    public void beforeChatAddressGenerate()
                    {
                        mOwningFragment.showProgressDialog();
                    }

                    @Override
                    public void onChatAddressGenerateSucceeded(String chatAddress)
                    {
                        // The contact id cannot be null here, because a non-null lookup URI is
                        // only built when the id is present.
                        long androidContactId = contactNameNumber.getContactId();
                        mOwningFragment.enableStartChatTrigger(chatAddress, androidContactId);
                    }

                    @Override
                    public void onChatAddressGenerateFailed(String chatAddress)
                    {
                        mOwningFragment.hideProgressDialog();
                    }

                    @Override
                    public void onChatAddressRetrieved(String chatAddress)
                    {
                        sLog.user("Making chat from call log details to ", chatAddress);

                        IMRecipient recipientJid = IMRecipient.fromJid(null, chatAddress);
                        ArrayList<IMRecipient> recipientsJids = new ArrayList<IMRecipient>();
                        recipientsJids.add(recipientJid);

                        // A cached contact id of 0 means the chat address matches no cached
                        // contact, so the conversation is opened by address instead.
                        long dbCacheContactId = recipientJid.getContactId(mContext);

                        if (dbCacheContactId != 0)
                        {
                            IMHelper.showConversationWithContact(mContext, dbCacheContactId, recipientsJids, null);
                        }
                        else
                        {
                            IMHelper.showConversationNoContact(mContext, recipientsJids, chatAddress);
                        }
                    }
                });
            }
        }
    };

    private final View.OnClickListener mOnIntegratedChatButtonClickedListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            Tag holder = (Tag) v.getTag();
            final CallListEntry entry = getItem(holder.mPosition);
            // This reads the first presence record, so the entry must have at least one.
            String chatAddress = entry.presence.get(0).jid;

            IMRecipient recipientJid;

            ArrayList<IMRecipient> recipientsJids = new ArrayList<IMRecipient>();

            if (chatAddress != null)
            {
                // With a chat address the recipient is the JID. Without one, the recipient is
                // built from the entry's number as SMS, and the conversation id is derived from
                // that number.
                recipientJid = IMRecipient.fromJid(null, chatAddress);
                recipientsJids.add(recipientJid);
            }
            else
            {
                recipientJid = IMRecipient.fromSms(null, entry.number, mFormatter);
                recipientsJids.add(recipientJid);
                chatAddress = IMHelper.conversationIdForSmsNumber(mContext, recipientsJids.get(0).getNumber());
            }

            long dbCacheContactId = recipientsJids.get(0).getContactId(mContext);

            // A known cached contact opens that contact's conversation without passing recipients;
            // otherwise the conversation is opened by recipient list and address.
            if (dbCacheContactId != 0)
            {
                IMHelper.showConversationWithContact(mContext, dbCacheContactId, null, null);
            }
            else
            {
                IMHelper.showConversationNoContact(mContext, recipientsJids, chatAddress);
            }
        }
    };

    private final View.OnClickListener mOnSmSButtonClickedListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Tag holder = (Tag) v.getTag();
            final CallListEntry entry = getItem(holder.mPosition);

            SMSHelper mSmsHelper = new SMSHelper(mContext);

            String number = entry.number;
            ArrayList<IMRecipient> recipientsJids = new ArrayList<IMRecipient>();
            // The recipient is built only to look up the cached contact id for the number; sendSms
            // receives that id, which may be 0, together with the number.
            IMRecipient recipientJid = IMRecipient.fromSms(null, number, mFormatter);
            recipientsJids.add(recipientJid);
            long dbCacheContactId = recipientsJids.get(0).getContactId(mContext);

            mSmsHelper.sendSms(dbCacheContactId, number);
        }
    };

    private final View.OnClickListener mOnMeetingButtonClickedListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            Tag holder = (Tag) v.getTag();
            CallListEntry entry = getItem(holder.mPosition);
            // The meeting JID is taken only when there is exactly one presence record; otherwise
            // null is passed.
            String fullJid = entry.presence.size() == 1 ? entry.presence.get(0).jid : null;

            // The display name is computed the same way as in getView, which also rewrites the
            // row's number detail text.
            String displayName = CallLogUtils.updateCallLogContact(mContext,
                                                                   mContactDisplayUtils,
                                                                   mFormatter,
                                                                   entry.contactNames,
                                                                   entry.number,
                                                                   entry.serverName,
                                                                   holder.mNumberDetail,
                                                                   null);

            if (mOwningFragment.getAccessionMeetingHelper() != null)
            {
                sLog.user("Inviting to meeting from call log");
            }

            mOwningFragment.getAccessionMeetingHelper().createMeetingInvite(displayName, fullJid, "Call History");
        }
    };

    /**
     * Set the contents of the adapter to the current call list
     */
    public void setContents(Collection<CallListEntry> contents)
    {
        // Notifications are turned off so clear and each add do not refresh the list one by one.
        // The single notifyDataSetChanged at the end refreshes once, and in ArrayAdapter it also
        // turns automatic notification back on.
        setNotifyOnChange(false);
        clear();
        for (CallListEntry entry: contents)
        {
            add(entry);
        }
        // The image cache is expired after the new entries are added, so pictures are looked up
        // again when rows are rebound.
        mContactImageLoader.expireCache();
        notifyDataSetChanged();
    }
}
