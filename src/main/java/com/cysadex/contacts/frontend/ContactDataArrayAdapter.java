/*
 * Binds a mixed list of contact details and section dividers to two kinds of row on a contact
 * details screen, and wires their buttons, taps and long presses. getView gets the row kind from
 * getItemViewType, then inflates a new row or reuses one whose child views are cached in a Tag or
 * DividerTag. It sends each ContactData row, by MIME type, to the phone, email or IM setup method,
 * and those methods share setContactText and setContactDetailValue for the row's label and value.
 * A long press on a phone or email row opens showContextMenu, which builds a list of
 * LongPressContextMenuItem options and runs the chosen one with the adapter's helpers. The
 * read-only, calling-possible, prevent-chat and inhibit-chat flags are fixed at construction and
 * decide which buttons show and which listeners are set.
 */
package com.cysadex.contacts.frontend;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.frontend.CallHelper;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.frontend.EmailHelper;
import com.cysadex.common.frontend.SMSHelper;
import com.cysadex.contacts.ContactUtils;
import com.cysadex.contacts.ContactsDivider;
import com.cysadex.cp.Gamma.R;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.im.IMUtils;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.im.frontend.IMConversationType;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.koin.java.KoinJavaComponent;

/**
 * Every item must be a ContactData or a ContactsDivider, because getView casts any item that is
 * not ContactData to ContactsDivider.
 */
public class ContactDataArrayAdapter extends ArrayAdapter<Object> {

    private static final Logger sLog = new Logger(ContactDataArrayAdapter.class);

    /**
     * getItemViewType indexes this list, while getView fetches items through getItem. The two must
     * stay position-aligned; this list is the adapter's own storage, so super's addAll updates it.
     */
    private final List<Object> list;
    /**
     * Only details of this raw contact may be marked default, checked with equals in
     * showContextMenu, so a null here never matches and MARK_AS_DEFAULT is never offered.
     */
    private final Long mEditableRawContactId;
    /**
     * Passed as the contact the action concerns when sending an SMS and when opening a chat
     * conversation.
     */
    private final long mContactId;
    private final ContactUtils mContactUtils;
    private final ContactDetailsActivity mContactDetailsActivity;
    private final SMSHelper mSmsHelper;
    private final EmailHelper mEmailHelper;
    private final CallHelper mCallHelper;
    /**
     * Handed unchanged to IMHelper.maybeShowConversation when a chat is opened; the adapter does
     * not branch on it.
     */
    private final boolean mPreventChat;
    /**
     * When true, IM rows can still show a chat button, but neither it nor the row body gets a
     * click listener.
     */
    private final boolean mInhibitChatClickHandler;
    /**
     * When true, phone rows hide their action icons, IM rows hide chat, and phone and email rows
     * get no click or long-press listeners.
     */
    private final boolean mReadOnly;
    /**
     * Decides whether the call button is visible, whether tapping a phone row body dials, and
     * whether CALL appears in the long-press menu.
     */
    private final boolean mCallingPossible;

    /**
     * Resolved from the Koin container when the adapter is built; it turns stored numbers into the
     * display form used on phone rows.
     */
    private final CommPortalPhoneNumberUtil mFormatter =
            KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);

    /**
     * Key shared by each option map and the SimpleAdapter "from" array in showContextMenu, so both
     * must use this same constant.
     */
    private static final String OPTION_NAME = "optionname";

    /**
     * Options of the long-press dialog. Each constant carries its label resource and its action,
     * and every helper is passed in so that an action needs no adapter state.
     */
    public enum LongPressContextMenuItem {
        CALL(R.string.contacts_call_phone) {
            @Override
            void onClickAction(ContactDetailsActivity contactDetailsActivity,
                               SMSHelper smsHelper,
                               EmailHelper emailHelper,
                               CallHelper callHelper,
                               ContactData contactData,
                               long contactId,
                               ContactUtils contactUtils) {
                sLog.user("Pressed call");
                String name = contactDetailsActivity.getDisplayName();
                String type = contactData.getTypeAsString(contactUtils);
                // When the detail has a type, the contacts_type format combines the display name
                // with it, and the call is labelled with both.
                if (!Strings.isEmpty(type)) {
                    sLog.d("append type ", type, " to display name");
                    name = contactDetailsActivity.getString(R.string.contacts_type, name, type);
                }
                // Dials the detail's stored value rather than its display form, and passes the
                // contact lookup URI and the CONTACTS tab name with the call.
                callHelper.startCall(contactData.getValue(), name,
                                     contactDetailsActivity.getContactLookupUri(),
                                     TabEnum.CONTACTS.name(), true);
                AnalyticsAgent.logEvent("Contact call");
            }
        },
        SMS(R.string.contacts_sms_phone) {
            @Override
            void onClickAction(ContactDetailsActivity contactDetailsActivity,
                               SMSHelper smsHelper,
                               EmailHelper emailHelper,
                               CallHelper callHelper,
                               ContactData contactData,
                               long contactId,
                               ContactUtils contactUtils) {
                sLog.user("Pressed SMS");
                // Sends to the detail's stored value, for the contact id the adapter was built
                // with.
                smsHelper.sendSms(contactId, contactData.getValue());
            }
        },
        EMAIL(R.string.contacts_email) {
            @Override
            void onClickAction(ContactDetailsActivity contactDetailsActivity,
                               SMSHelper smsHelper,
                               EmailHelper emailHelper,
                               CallHelper callHelper,
                               ContactData contactData,
                               long contactId,
                               ContactUtils contactUtils) {
                sLog.user("Pressed email");
                emailHelper.sendEmail(contactData.getValue());
            }
        },
        MARK_AS_DEFAULT(R.string.contacts_mark_default) {
            @Override
            void onClickAction(ContactDetailsActivity contactDetailsActivity,
                               SMSHelper smsHelper,
                               EmailHelper emailHelper,
                               CallHelper callHelper,
                               ContactData contactData,
                               long contactId,
                               ContactUtils contactUtils) {
                sLog.user("Pressed set as default");
                // The activity does the change; this option is offered only for a detail that is
                // not already default and belongs to the editable raw contact.
                contactDetailsActivity.makeDetailDefault(contactData);
                AnalyticsAgent.logEvent("Contact change default");
            }
        };

        /**
         * String resource for the label. showContextMenu formats it with the detail's type string
         * as its single argument.
         */
        private final int mMenuItemNameId;

        LongPressContextMenuItem(int menuItemNameId){
            mMenuItemNameId = menuItemNameId;
        }

        int getMenuItemName() {
            return mMenuItemNameId;
        }

        /**
         * Action to perform if this menu item was pressed
         * Class must implement this so that action is context specific
         * Generic parameters are passed so that they can be used by
         * any LongPressContextMenuItem
         * @param activity - to access method in activity from any context
         * @param contactData - the piece of contact info pressed on
         * @param contactUtils - reference to contact utility object
         */
        abstract void onClickAction(ContactDetailsActivity activity,
                                    SMSHelper smsHelper,
                                    EmailHelper emailHelper,
                                    CallHelper callHelper,
                                    ContactData contactData,
                                    long contactId,
                                    ContactUtils contactUtils);
    }

    /**
     * The list becomes the adapter's backing storage and is also kept in the list field.
     * textViewResourceId reaches only the superclass, since getView inflates its own layouts. The
     * SMS, email and call helpers are created once here and shared by row listeners and menu
     * actions, and accountId is used only by the call helper.
     */
    public ContactDataArrayAdapter(ContactDetailsActivity contactDetailsActivity,
                            int textViewResourceId,
                            List<Object> list,
                            ContactUtils contactUtils,
                            Long editableRawContactId,
                            long contactId,
                            long accountId,
                            boolean preventChat,
                            boolean inhibitChatClickHandler,
                            boolean readOnly,
                            boolean callingPossible) {
        super(contactDetailsActivity, textViewResourceId, list);
        this.list = list;
        mEditableRawContactId = editableRawContactId;
        mContactId = contactId;
        mContactUtils = contactUtils;
        mContactDetailsActivity = contactDetailsActivity;
        mSmsHelper = new SMSHelper(contactDetailsActivity);
        mEmailHelper = new EmailHelper(contactDetailsActivity);
        mCallHelper = new CallHelper(contactDetailsActivity, accountId);
        mPreventChat = preventChat;
        mInhibitChatClickHandler = inhibitChatClickHandler;
        mReadOnly = readOnly;
        mCallingPossible = callingPossible;
    }

    /**
     * Caches a detail row's child views, so that a reused row skips the findViewById lookups; it
     * is stored as the row's tag and read back in getView.
     */
    private static class Tag {
        private TextView mContactDetails;
        private View mContextDetailsInfo;
        private TextView mContactText;

        private View mSmsButton;
        private View mSmsButtonDivider;
        private View mChatButton;
        private View mCallButton;
        /**
         * Holds the call, chat and SMS buttons, so hiding it hides all of them whatever their own
         * visibility.
         */
        private View mCallAndChatAndSmsIcons;
    }

    /**
     * Row tag for divider rows; it caches only the title view.
     */
    private static class DividerTag {
        private TextView mDividerTitle;
    }

    /**
     * Because getViewTypeCount returns 2, ListView hands back only a row of the same kind, so
     * casting the recycled tag matches the item. For example, a divider at position 0 and a phone
     * number at position 1 give types 1 and 0, and each reuses a row built from its own layout.
     */
    @Override
    @NonNull
    @SuppressLint("InflateParams")
    public View getView(int position, View theView, ViewGroup parent) {
        sLog.d("getView");
        int viewType = getItemViewType(position);
        Tag tag = null;
        final Object item = getItem(position);
        ContactData contactData = null;
        ContactsDivider divider = null;
        DividerTag dividerTag = null;

        // Type 0 means ContactData; any other item is treated as a divider.
        if (viewType == 0) {
            contactData = (ContactData) item;
        } else {
            divider = (ContactsDivider) item;
        }
        if (theView == null) {
            // contactData is null only for divider rows, so this matches the view type check
            // above.
            if (contactData == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                // Inflated without a parent, which the InflateParams suppression on this method
                // covers.
                theView = inflater.inflate(R.layout.view_contact_type_divider, null);
                dividerTag = new DividerTag();
                dividerTag.mDividerTitle = theView.findViewById(R.id.view_contact_phone);
                theView.setTag(dividerTag);
            } else {
                sLog.d("inflate a new view");
                LayoutInflater inflater = LayoutInflater.from(getContext());
                theView = inflater.inflate(R.layout.contact_details, null);

                tag = new Tag();

                tag.mContactDetails = theView.findViewById(R.id.contact_details);
                tag.mContextDetailsInfo = theView.findViewById(R.id.contact_details_info);
                tag.mContactText = theView.findViewById(R.id.contact_text);

                tag.mSmsButton = theView.findViewById(R.id.sms_button);
                tag.mSmsButtonDivider = theView.findViewById(R.id.sms_button_divider);
                tag.mChatButton = theView.findViewById(R.id.chat_button);
                tag.mCallButton = theView.findViewById(R.id.call_button);

                tag.mCallAndChatAndSmsIcons = theView.findViewById(R.id.call_and_chat_and_sms_icons);

                theView.setTag(tag);
            }
        } else {
            sLog.d("convert an existing view");
            if (viewType != 0) {
                dividerTag = (DividerTag) theView.getTag();
            } else {
                tag = (Tag) theView.getTag();
            }
        }

        // A ContactData with any other MIME type gets no setup, so the row keeps what a reused
        // view last showed, or the layout defaults on a new view.
        if (divider != null) {
            dividerTag.mDividerTitle.setText(divider.getTitle());
        } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(contactData.getMimetype())) {
            if (tag != null) {
                setupTelephoneView(tag, contactData);
            }
        } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(contactData.getMimetype())) {
            if (tag != null) {
                setupEmailView(tag, contactData);
            }
        } else if ("vnd.com.cysadex.accession.android/im".equals(contactData.getMimetype())) {
            if(tag != null) {
                setupImView(tag, contactData);
            }
        }
        return theView;
    }

    /**
     * Afterwards getItem and getItemViewType both see an empty list.
     */
    @Override
    public void clear() {
        super.clear();
        list.clear();
    }

    /**
     * Items added here must be ContactData or ContactsDivider, because getView casts every item
     * that is not ContactData to ContactsDivider.
     */
    @Override
    public void addAll(@NonNull Collection<?> newItems) {
        super.addAll(newItems);
    }

    /**
     * ListView expects each view type to lie in 0 to count minus 1, so adding a third kind of row
     * means raising this as well.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Reads the field directly rather than through getItem; a position out of range throws from
     * List.get.
     */
    @Override
    public int getItemViewType(int position) {
        if (list.get(position) instanceof ContactData) {
            return 0;
        }
        return 1;
    }

    /**
     * Shows a phone number with its call and SMS buttons.
     * @param theTag - Tag object that includes reference to GUI objects
     * @param contactData  - The detail to be displayed
     */
    private void setupTelephoneView(final Tag theTag, final ContactData contactData) {
        sLog.d("setupTelephoneView");
        String type = contactData.getTypeAsString(mContactUtils);
        // Only the display-formatted number is used from here on: it is shown, tested for SMS
        // capability, logged and used as the SMS target, while the call listener dials the stored
        // value.
        final String logSafeNumber = mFormatter.formatNumberToDisplay(contactData.getValue());
        boolean isDefault = contactData.isDefault();

        final boolean smsCapable = mSmsHelper.shouldEnableSmsButtonForNumber(logSafeNumber);
        int smsVisibility = smsCapable ? View.VISIBLE : View.GONE;

        int callVisibility = mCallingPossible ? View.VISIBLE : View.GONE;

        // For read-only rows the whole icon group is hidden, so the individual button visibilities
        // set below are not seen.
        theTag.mCallAndChatAndSmsIcons.setVisibility(mReadOnly ? View.GONE : View.VISIBLE);
        theTag.mSmsButtonDivider.setVisibility(smsVisibility);
        theTag.mSmsButton.setVisibility(smsVisibility);
        // Phone rows never show chat; it is set explicitly because a reused row may come from an
        // IM row.
        theTag.mChatButton.setVisibility(View.GONE);
        theTag.mCallButton.setVisibility(callVisibility);


        // An empty type falls back to a fixed label; otherwise the type string itself is the
        // label, not wrapped in a format.
        if (Strings.isEmpty(type)) {
            sLog.v("phone has no type");
            setContactText(theTag, getString(R.string.contacts_call_phone_no_type));
        } else {
            sLog.v("phone has type ", type);
            setContactText(theTag, type);
        }
        setContactDetailValue(theTag, logSafeNumber, isDefault);

        if (!mReadOnly) {
            final String finalTypeAsString = type;
            final View.OnClickListener listener = v -> {
                sLog.user("Clicked on phone ", logSafeNumber);

                mContactDetailsActivity.disableClickedDetailToCall(v);

                String name = mContactDetailsActivity.getDisplayName();
                if (!Strings.isEmpty(finalTypeAsString)) {
                    sLog.d("append type ", finalTypeAsString, " to display name");
                    name = mContactDetailsActivity.getString(R.string.contacts_type, name, finalTypeAsString);
                }
                mCallHelper.startCall(contactData.getValue(), name,
                        mContactDetailsActivity.getContactLookupUri(),
                        TabEnum.CONTACTS.name(),
                        true);
                AnalyticsAgent.logEvent("Contact call");
            };

            final View.OnClickListener smsListener = v -> {
                sLog.user("Clicked on SMS ", logSafeNumber);

                // Looked up on each tap rather than at bind time, so a change of default SMS app
                // between taps is taken into account.
                Intent becomeDefaultSmsApp =
                        KoinJavaComponent.get(BrandingUtils.class).needToBecomeDefaultSmsApp();

                // A non-null intent means this app must become the default SMS app first; the
                // activity is then started for a result under DEFAULT_SMS_REQ, and no message is
                // sent on this tap.
                if (becomeDefaultSmsApp != null) {
                    // Ask the user to make this app the default messaging app first.
                    mContactDetailsActivity.startActivityForResult(becomeDefaultSmsApp, ContactDetailsActivity.DEFAULT_SMS_REQ);
                } else {
                    mSmsHelper.sendSms(mContactId, logSafeNumber);
                }
            };

            // The call button gets the listener even when calling is not possible, but
            // callVisibility has hidden it in that case.
            theTag.mCallButton.setOnClickListener(listener);

            // Tapping the row body dials only when calling is possible; otherwise any listener
            // from an earlier binding is removed.
            if (mCallingPossible) {
                theTag.mContextDetailsInfo.setOnClickListener(listener);
            } else {
                theTag.mContextDetailsInfo.setOnClickListener(null);
            }

            theTag.mSmsButton.setOnClickListener(smsListener);
            theTag.mContextDetailsInfo.setBackgroundResource(R.drawable.voicemailbgnd_read);
            // Returning true consumes the long press, so no click follows it.
            theTag.mContextDetailsInfo.setOnLongClickListener(v -> {
                sLog.user("Long clicked on contact detail ",
                        logSafeNumber,
                        " of ",
                        mContactDetailsActivity.getDisplayName());
                showContextMenu(contactData);
                return true;
            });
            theTag.mContextDetailsInfo.setFocusable(true);
        }
    }

    /**
     * Email rows never show action icons. When the adapter is not read-only, tapping the row body
     * hands the address to the email helper, and a long press opens the menu with EMAIL. Unlike
     * phone rows, the type is wrapped in the contacts_email format.
     */
    private void setupEmailView(final Tag theTag, final ContactData contactData) {
        sLog.d("setupEmailView");
        String type = contactData.getTypeAsString(mContactUtils);
        final String address = contactData.getValue();
        boolean isDefault = contactData.isDefault();

        theTag.mCallAndChatAndSmsIcons.setVisibility(View.GONE);

        if (Strings.isEmpty(type)) {
            setContactText(theTag, getString(R.string.contacts_email_no_type));
        } else {
            setContactText(theTag, getString(R.string.contacts_email, type));
        }

        setContactDetailValue(theTag, address, isDefault);
        if (!mReadOnly) {
            View.OnClickListener listener = v -> {
                sLog.d("Click on email", address);
                mEmailHelper.sendEmail(address);
            };

            theTag.mContextDetailsInfo.setClickable(true);
            theTag.mContextDetailsInfo.setFocusable(true);

            theTag.mContextDetailsInfo.setOnClickListener(listener);
            theTag.mContextDetailsInfo.setBackgroundResource(R.drawable.voicemailbgnd_read);
            theTag.mContextDetailsInfo.setOnLongClickListener(v -> {
                sLog.user("Long clicked on contact detail ",
                        address,
                        " of ",
                        mContactDetailsActivity.getDisplayName());
                showContextMenu(contactData);
                return true;
            });
        }
    }

    /**
     * Shows an IM address and, when its presence says the contact can take IM and the app should
     * be signed in, a chat button. Existing listeners are cleared first, and new ones are set only
     * when chat is allowed and not inhibited; IM rows get no long-press menu.
     */
    private void setupImView(final Tag theTag, final ContactData contactData) {
        sLog.d("setupImView");
        String type = contactData.getTypeAsString(mContactUtils);
        final String imppUri = contactData.getValue();
        theTag.mContextDetailsInfo.setVisibility(View.VISIBLE);

        theTag.mCallAndChatAndSmsIcons.setVisibility(View.GONE);

        LocalizedPresence localizedPresence = IMUtils
                .getPresence(mContactDetailsActivity, imppUri);
        // A null presence counts as not IM capable.
        boolean contactIsImCapable = ((localizedPresence != null) &&
                (localizedPresence.isImCapable()));

        boolean displayChat = (!mReadOnly &&
                contactIsImCapable &&
                IMHelper.shouldBeSignedIn(mContactDetailsActivity));

        // This overrides the GONE set on the icon group above, so the group shows exactly when the
        // chat button shows.
        int chatVisibility = displayChat ? View.VISIBLE : View.GONE;
        theTag.mCallAndChatAndSmsIcons.setVisibility(chatVisibility);
        theTag.mChatButton.setVisibility(chatVisibility);
        theTag.mSmsButton.setVisibility(View.GONE);
        theTag.mSmsButtonDivider.setVisibility(View.GONE);
        theTag.mCallButton.setVisibility(View.GONE);

        if (Strings.isEmpty(type)) {
            setContactText(theTag, getString(R.string.contacts_im_no_type));
        } else {
            setContactText(theTag, getString(R.string.contacts_im, type));
        }

        setContactDetailValue(theTag, imppUri, contactData.isDefault());

        theTag.mContextDetailsInfo.setClickable(true);
        theTag.mContextDetailsInfo.setFocusable(true);
        theTag.mContextDetailsInfo.setBackgroundResource(R.drawable.voicemailbgnd_read);

        // Clears any listeners carried over on a reused row before new ones are set conditionally.
        theTag.mContextDetailsInfo.setOnClickListener(null);
        theTag.mContextDetailsInfo.setOnLongClickListener(null);
        theTag.mChatButton.setOnClickListener(null);

        // Same conditions as displayChat plus mInhibitChatClickHandler, so with inhibit set the
        // chat button can be visible yet do nothing.
        if (!mReadOnly &&
                !mInhibitChatClickHandler &&
                contactIsImCapable &&
                IMHelper.shouldBeSignedIn(mContactDetailsActivity))
        {
            View.OnClickListener listener = v -> {
                // The conversation call takes a list; it holds one recipient built from the IM
                // URI.
                ArrayList<IMRecipient> single = new ArrayList<>();
                single.add(IMRecipient.fromJid(null, imppUri));
                sLog.user("Clicked to chat with: ", imppUri, " -> ", single);
                IMHelper.maybeShowConversation(mContactDetailsActivity,
                                               mPreventChat,
                                               IMConversationType.ONE_TO_ONE_WITH_CONTACT,
                                               mContactId,
                                               single,
                                               null,
                                               null);
            };
            theTag.mContextDetailsInfo.setOnClickListener(listener);
            theTag.mChatButton.setOnClickListener(listener);
        }
    }

    private void setContactText(Tag theTag, String text) {
        sLog.d("Set contact text to ", text);
        theTag.mContactText.setText(text);
    }

    /**
     * Logs only a hash of the value. A default detail is shown through the contacts_default
     * format, and any other detail is shown as is.
     */
    private void setContactDetailValue(Tag theTag, String value, boolean isDefault) {
        sLog.d("setContactDetails to ", LogHasher.logHasher(value));
        if (isDefault) {
            sLog.v("detail is default");
            theTag.mContactDetails.setText(getString(R.string.contacts_default, value));
        } else {
            sLog.v("detail is not default");
            theTag.mContactDetails.setText(value);
        }
    }

    /**
     * Builds the options from the detail's kind and the adapter flags. For example, a non-default
     * phone of the editable raw contact, with calling and SMS support, yields CALL, SMS and
     * MARK_AS_DEFAULT at dialog indices 0, 1 and 2. If nothing qualifies, the dialog shows only
     * its title.
     */
    private void showContextMenu(final ContactData contactData) {
        sLog.d("showContextMenu");
        AlertDialog.Builder builder = new AlertDialog.Builder(mContactDetailsActivity);
        builder.setTitle(R.string.contact_menu_options_title);

        // Adapter to bind data to context menu
        ArrayList<Map<String, String>> values = new ArrayList<>();

        // Only display call and SMS option for phone numbers
        ArrayList<LongPressContextMenuItem> contextMenuItems = new ArrayList<>();
        if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(
            contactData.getMimetype()))
        {
            sLog.d("Call and SMS options to be displayed");
            if (mCallingPossible) {
                contextMenuItems.add(LongPressContextMenuItem.CALL);
            }
            // The menu offers SMS on general SMS support, while the row's SMS button depends on
            // the per-number check in setupTelephoneView.
            if (mSmsHelper.supportsSms()) {
                contextMenuItems.add(LongPressContextMenuItem.SMS);
            }
        } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(
                   contactData.getMimetype()))
        {
            sLog.d("Email option to be displayed");
            contextMenuItems.add(LongPressContextMenuItem.EMAIL);
        }

        // Only display mark default option if the selected detail is not default
        // and is able to be marked default
        if (!contactData.isDefault() &&
            contactData.getRawContactId().equals(mEditableRawContactId))
        {
            sLog.d("Mark-as-default option to be displayed");
            contextMenuItems.add(LongPressContextMenuItem.MARK_AS_DEFAULT);
        }

        for (LongPressContextMenuItem contextMenuItem : contextMenuItems) {
            Map<String, String> item = new HashMap<>();
            // Each label is formatted with the detail's type string as its argument, so a label
            // resource can include the type.
            item.put(OPTION_NAME,
                    mContactDetailsActivity.getString(contextMenuItem.getMenuItemName(),
                            contactData.getTypeAsString(mContactUtils)));
            values.add(item);
        }

        ListAdapter adapter = new SimpleAdapter(
                getContext(),
                values,
                R.layout.my_phones_context_row,
                new String[] {OPTION_NAME},
                new int[] {R.id.option_name}
        );

        // i is a position in values, and values was filled in the same order as contextMenuItems,
        // so it indexes that list directly.
        builder.setAdapter(adapter, (dialog, i) -> {
            sLog.user("Clicked on Contact details context item: " , i);

            // Determine which menu item corresponds to the selected
            LongPressContextMenuItem contextMenuItem =
                contextMenuItems.get(i);

            sLog.d("corresponding to: ", contextMenuItem);

            contextMenuItem.onClickAction(mContactDetailsActivity,
                    mSmsHelper,
                    mEmailHelper,
                    mCallHelper,
                    contactData,
                    mContactId,
                    mContactUtils);
        });
        builder.show();
    }

    /**
     * Resolves strings and format arguments through the activity's own resources.
     */
    private String getString(int resId, Object... formatArgs) {
        return mContactDetailsActivity.getString(resId, formatArgs);
    }
}
