package com.cysadex.im.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.Constants;
import com.cysadex.common.compat.Compat;
import com.cysadex.common.frontend.AccessionDialogFragment;
import com.cysadex.common.frontend.FrontendUtils;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.contacts.AbstractContactDetails;
import com.cysadex.contacts.BaseContactLookup;
import com.cysadex.contacts.ContactsChangeListener;
import com.cysadex.contacts.frontend.ContactsChangeReceiver;
import com.cysadex.cp.Gamma.R;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMContactLookup;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.koin.java.KoinJavaComponent;

/**
 * This class encapsulates functionality and UI for selecting participants from the user's buddy
 * list.
 */
public abstract class SelectByIMFragment extends LoggedInFragment implements ContactsChangeListener {

    private static final Logger sLog = new Logger(SelectByIMFragment.class);
    public static final int REQUEST_CODE_PICK_IM_CONTACTS = 101;

    // Recipients with a contact lookup in progress
    private final LinkedHashSet<IMRecipient> mPendingRecipients = new LinkedHashSet<>();

    protected final CommPortalPhoneNumberUtil mFormatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);

    protected Activity mActivity;

    protected LinkedHashSet<IMRecipient> mRecipients = new LinkedHashSet<>();

    private ContentObserver mJidContentObserver;
    protected IMSystem mIMSystem;
    protected MultiAutoCompleteTextView mContactsEntryView;
    private ContactsChangeReceiver mContactsChangeReceiver;
    /**
     * This is a static field of the base class, so it holds a single key shared by every subclass.
     * It must be set before onCreate and onPause read it.
     */
    protected static String PREF_RECIPIENTS;

    protected boolean mIsForeground;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        sLog.lifecycle("onAttach: ", activity);

        mActivity = activity;
        mIMSystem = IMSystemHolder.getIMSystem(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerBuddyListObserver();

        // Register for changes to the contacts database
        mContactsChangeReceiver = new ContactsChangeReceiver(this);
        mContactsChangeReceiver.register(getActivity());

        // Keep this fragment instance across configuration changes
        setRetainInstance(true);

        // We may well have had device rotation or other destructive actions happen.  Check to make
        // sure we didn't already successfully create our mRecipients collection.
        List<IMRecipient> list = null;

        // Saved state takes precedence over the stored preference. Only recipients restored from
        // preferences get a new contact lookup here.
        if (savedInstanceState != null) {
            sLog.d("Instance state is used when the screen rotates");
            list = savedInstanceState.getParcelableArrayList("recipients");
        } else {
            // See if we have persisted recipients across more major UI transitions
            sLog.d("See if we have persisted recipients across more major UI transitions");
            list = IMHelper.getRecipientsFromSharedPrefs(mActivity, PREF_RECIPIENTS);
            // Lookup contact ID.
            if (list != null) {
                for (IMRecipient recipient : list) {
                    doContactLookup(recipient, false, false);
                }
            }
        }

        if (list != null) {
            sLog.d("add all the recipients");
            mRecipients.addAll(list);
        }

        // We have a menu item to show in the action bar.
        setHasOptionsMenu(true);
    }

    // Insert a BuddyList observer, to allow us to kick
    // off autocomplete summoning etc.
    protected void registerBuddyListObserver() {
        // The Handler binds to the looper of the thread that creates it, which is the thread
        // onChange is delivered on.
        Handler handler = new Handler();
        mJidContentObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                onContactsUpdated();
            }
        };
    }

    protected void unregisterBuddyListObserver() {
        if (mJidContentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mJidContentObserver);
            mJidContentObserver = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save off all the recipients in case we're being destroyed and need to come back from
        // the background.  We want to be able to pick this information back up.
        storeRecipients();
        // Cleared after the recipients are stored. The focus listener checks this flag.
        mIsForeground = false;
    }

    @Override
    public void onDestroy() {
        // Remove the buddy list observer; we no longer care.
        unregisterBuddyListObserver();

        if (mContactsChangeReceiver != null) {
            sLog.d("remove contacts change receiver");
            mContactsChangeReceiver.unregister(getActivity());
            mContactsChangeReceiver = null;
        }
        super.onDestroy();
    }

    private void storeRecipients() {
        sLog.d("storeRecipients");
        // Save off all the recipients in case we're being destroyed and need to come back from
        // the background.  We want to be able to pick this information back up.
        if (!mRecipients.isEmpty()) {
            sLog.d("size is > 0");
            JSONArray array = new JSONArray();
            for (IMRecipient recipient : mRecipients) {
                try {
                    sLog.d("convert to JSON: ", recipient.getIdentifier());
                    array.put(recipient.toJson());
                } catch (JSONException e) {
                    sLog.e("can't happen...");
                }
            }
            Constants.putString(mActivity, PREF_RECIPIENTS, array.toString());
        } else {
            // Make sure we have no recipients persisted!
            sLog.d("Make sure we have no recipients persisted");
            Constants.remove(mActivity, PREF_RECIPIENTS);
        }
    }

    /**
     * Set up the contact entry box, its listeners and the contact picker.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        sLog.d("onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // Now initialise the autocomplete entry
        mContactsEntryView = view.findViewById(R.id.contactEntryBox);
        onContactsUpdated();
        setUpAutoComplete();

        // Listen for focus changes, as it counts as a contact entry.
        mContactsEntryView.setOnFocusChangeListener(
                (v, hasFocus) -> {
                    sLog.d("onFocusChange");
                    // A focus loss while the fragment is in the background is ignored, because
                    // there is no current view to work with then.
                    if (!hasFocus) {
                        // No longer focused.
                        if (mIsForeground) {
                            // Only do something if we're currently visible on screen.  When in the
                            // background we wont have a current view to lookup the buddy list from.
                            sLog.d("lost focus");
                            useCurrentContactText();
                        }
                    }
                });

        // Listen for the keyboard's ACTION NEXT button.
        mContactsEntryView.setOnEditorActionListener(
                (v, actionId, event) -> {
                    sLog.d("Editor action: ", actionId, " with event: ", (event == null ? "null" : event.getAction()));
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        sLog.user("Pressed action next");
                        if (Strings.isEmpty(mContactsEntryView.getText().toString())) {
                            // If the text string is empty and our recipients list is not,
                            // Move on to the body.
                            sLog.d("empty string");
                            // Returning false lets the editor's default action move focus to the
                            // next field. Returning true keeps focus here until at least one
                            // recipient exists.
                            if (!mRecipients.isEmpty()) {
                                sLog.d("Move to the next field");
                                // Move to the next field and do the default action (i.e.
                                // put the cursor there.)
                                return false;
                            } else {
                                // The user needs to add at least one recipient.
                                sLog.d("The user needs to add at least one recipient");
                                return true;
                            }
                        } else {
                            sLog.d("Attempt to add the text as a recipient.");
                            useCurrentContactText();
                            return true;
                        }
                    } else if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                        // Only the key-down event is handled, so a key press is processed once. A
                        // null event is not handled here and falls through to false.
                        if ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                            // Check event action to only process this event once.
                            sLog.user("Pressed action done/null/down");
                            useCurrentContactText();
                            return true;
                        }
                    }
                    return false;
                });

        setContactPicker(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // changeCursor closes the previous cursor. This cast assumes the adapter set up by the
        // subclass is a CursorAdapter.
        if (mContactsEntryView != null && mContactsEntryView.getAdapter() != null) {
            sLog.d("Destroy the old cursor.  Otherwise it doesn't get closed and we leak it.");
            ((CursorAdapter) mContactsEntryView.getAdapter()).changeCursor(null);
        }
    }

    protected abstract void setUpAutoComplete();

    protected abstract void setUpAction();

    protected abstract void setContactPicker(View root);

    @Override
    public void onResume() {
        super.onResume();
        // The entry box is rebuilt before the fragment is marked as foreground.
        updateRecipients();
        mIsForeground = true;
    }

    /**
     * A hook for use by IMChat when the user presses send.
     *
     * @return true if the receipients are (still) good.
     */
    public boolean tidyContactsWhenSendPressed() {
        return useCurrentContactText();
    }

    /**
     * This allows the user to press return in the address text box when the address is not
     * complete
     * and still have the auto-complete contact list select item behave in a reasonable fashion.
     */
    protected boolean useCurrentContactText() {
        return useThisImAddress();
    }

    /**
     * @param address The address to use for this contact.
     */
    protected void useThisImAddress(String address) {
        if (!Strings.isEmpty(address)) {
            IMRecipient newRecipient;
            if (isSms(address)) {
                newRecipient = IMRecipient.fromSms(null, address, mFormatter);
            } else {
                newRecipient = IMRecipient.fromJid(null, address);
                // If an existing recipient's display name equals the typed text, that recipient is
                // reused. When several match, the last one wins.
                for (IMRecipient recipient : mRecipients) {
                    if (recipient
                            .getNameForDisplay(mFormatter)
                            .equals(address)) {
                        newRecipient = recipient;
                    }
                }
            }

            // Only a valid SMS recipient is added here. A valid IM recipient is neither added nor
            // reported. Clearing the address is what stops the dialog below from opening.
            if (mIMSystem.validateImRecipient(newRecipient)) {
                if (newRecipient.isSms()) {
                    addRecipient(newRecipient);
                }
                address = "";
            }

            // Open dialog asking for addition to contacts if entry not handled
            if (!Strings.isEmpty(address)) {
                // The dialog is given a JID recipient built from the raw text, even if the text
                // was parsed as SMS.
                showBadAddressDialog(IMRecipient.fromJid(null, address));
            }
        }
        // else address was empty string and we can safely ignore.
    }

    /**
     * This allows the user to press return in the address text box when the address not
     * complete and still have the auto-complete contact list select item behave in a reasonable
     * fashion.
     *
     * @return true on success, else false
     */
    protected boolean useThisImAddress() {
        // Every valid recipient is looked up on this thread, but only an IM lookup is synchronous.
        // SMS and group recipients always count as found. The result is false only when a
        // synchronous lookup finds no contact. Invalid recipients are reported but do not make the
        // result false.
        boolean validOrBlankString = true;
        String members = "";
        for (IMRecipient recipient : new ArrayList<>(mRecipients)) {
            if (mIMSystem.validateImRecipient(recipient)) {
                if (!doContactLookup(recipient, true, true)) {
                    validOrBlankString = false;
                }
            } else {
                // All invalid names go into one dialog, each followed by a space. For example, "a"
                // and "b" give "a b ".
                members += recipient.getNameForDisplay(mFormatter);
                members += " ";
            }
        }

        // Open dialog asking for addition to contacts if entry not handled
        if (!Strings.isEmpty(members)) {
            showBadAddressDialog(IMRecipient.fromJid(null, members));
        }

        return validOrBlankString;
    }

    protected abstract boolean isSms(String address);

    protected abstract void showBadAddressDialog(IMRecipient recipient);

    public void useTheseRecipients(List<IMRecipient> participantsList) {
        sLog.d("useTheseRecipients");
        mRecipients.clear();
        // A null list leaves no recipients.
        if (participantsList != null) {
            mRecipients.addAll(participantsList);
        }
        onContactsUpdated();
    }

    /**
     * This method triggers a request for a detailed lookup of this participant's contact details.
     * The return values indicate if there is an existing contact.
     */
    protected boolean doContactLookup(final IMRecipient recipient, boolean reportUnknownContact, boolean doSyncronously) {
        sLog.d("doContactLookup", recipient.getIdentifier());
        // This participant is currently the last one entered.
        mPendingRecipients.add(recipient);
        // Held in an array so the anonymous callback can write to it. The value only matters when
        // the lookup runs on this thread; an asynchronous lookup always makes this method return
        // true, whatever the callback later finds.
        boolean[] returnValue = {true};

        AbstractContactDetails cd = new AbstractContactDetails() {
            // We only do that once for sms numbers, to avoid a loop
            boolean mDoneOnce;
            // Use local lookup to prevent keeping a reference to the recipient.
            IMRecipient mRecipient = recipient;
            // Use local lookup to prevent keeping a reference to this CD.
            final AbstractContactDetails mContactDetails = this;

            @Override
            public void updateContactDetails(Context context) {
                sLog.d("updateContactDetails");
                sLog.i("Contact lookup returns ", mId, ",", mName, ",", mNumber);

                // Bail out if we're no longer interested in this update (i.e. op is cancelled)
                if (!mPendingRecipients.remove(mRecipient)) {
                    // onContactsUpdated empties mPendingRecipients, so a callback from a lookup
                    // started before that is dropped here. It also drops a second callback for a
                    // recipient already handled.
                    return;
                }
                sLog.d("dropped old lookup");

                // If we're pointing at the wrong type of recipient (parsed incorrectly)
                // then fix up.
                if (mRecipient.isSms()) {
                    // mDoneOnce stops this branch from running again when the second lookup below
                    // calls back into this same details object. That prevents an endless chain of
                    // lookups.
                    if (!mDoneOnce && mRecipient.isLocalSmsNumber(mActivity)
                            && mNumber != null && mNumber.equals(mName)) {
                        // We got the "international" number with seven digit
                        // However, we don't even have a contact name.
                        // What we *really* want to send to is the ten digit number.
                        // Let's look that up before giving up.
                        IMRecipient newRecipient = mRecipient.getNationalSmsRecipient(mActivity);
                        removeRecipient(mRecipient);
                        addRecipient(newRecipient);
                        // Assign the new recipient variable to this resolved name.
                        mRecipient = newRecipient;

                        // But even with the 10 digit number we may fail to get a name.
                        // We could do another contact lookup to see if we get anywhere with that.
                        mDoneOnce = true;
                        new BaseContactLookup(getActivity(), mContactDetails).execute(mRecipient.getNumber());
                    } else if (mRecipient.isLocalSmsNumber(mActivity)) {
                        // If not makes sure we submit a the 10 digit version
                        // Even if got the name alright we will be sending to a 7 digit number.
                        sLog.i("Promote 7 digit number to 10 digit number for sending message");
                        removeRecipient(mRecipient);
                        mRecipient = mRecipient.getNationalSmsRecipient(mActivity);
                    }
                }

                // An IM recipient with no contact id is treated as unknown. An SMS recipient is
                // always kept, with or without a name.
                if (mRecipient.isSms() || mId != null) {
                    sLog.d("got mID");
                    // This is an SMS or IM contact which only had a name
                    mRecipient = mRecipient.updateWithName(mName);
                    boolean foundRecipient = false;
                    for (IMRecipient recipient : mRecipients) {
                        if (recipient.isIdenticalTo(mRecipient)) {
                            sLog.d("found match");
                            foundRecipient = true;
                            break;
                        }
                    }

                    // If an identical recipient is already in the list, nothing changes. Otherwise
                    // any equal entry is removed before the updated one is added, so the old entry
                    // does not remain alongside it.
                    if (!foundRecipient) {
                        // We found a local contact, but 1) didn't previously know who
                        // this participant was or 2) expanded this participant to get
                        // a more complete picture of its address.
                        sLog.d("not found match");
                        removeRecipient(mRecipient);
                        addRecipient(mRecipient);
                    }
                } else {
                    // This contact is nowhere to be found..
                    returnValue[0] = false;
                    if (mReportUnknownContact) {
                        showBadAddressDialog(mRecipient);
                    }
                }
            }
        };

        // The callback reads this flag to decide whether an unknown contact opens the bad-address
        // dialog.
        cd.mReportUnknownContact = reportUnknownContact;

        // There are some specific actions first
        if (recipient.isGroupContact()) {
            // The participant is already a group contact.
            // It's easy to add.
            addRecipient(recipient);
        } else if (GroupChatManager.isGroupChatRoomId(recipient.getAddress())) {
            addRecipient(recipient);
        } else if (recipient.isSms()) {
            // This is a SMS, so let's see if we can find name to use.
            new BaseContactLookup(getActivity(), cd).execute(recipient.getNumber());
        } else {
            // This is a an IM contact
            IMContactLookup imContactLookup = new IMContactLookup(mActivity, cd);
            if (doSyncronously) {
                imContactLookup.executeSynchronously(recipient.getAddress());
            } else {
                // This is a jid, so let's see what contact it matches.
                imContactLookup.execute(recipient.getAddress());
            }
        }

        // If this is supposed to be a syncronous lookup then return the result.
        return doSyncronously ? returnValue[0] : true;
    }

    /**
     * The list is cleared without rebuilding the entry box.
     */
    protected void clearAddresses() {
        mRecipients.clear();
    }

    /**
     * Add a new recipient to the list of selected contacts
     */
    protected abstract void addRecipient(IMRecipient recipient);

    /**
     * Remove a recipient from the list of selected contacts
     *
     * @param recipient The recipient to remove
     */
    protected void removeRecipient(IMRecipient recipient) {
        // The view is only rebuilt when an entry was actually removed.
        boolean removed = mRecipients.remove(recipient);
        sLog.i("removeRecipient ", recipient, " ", removed);
        if (removed) {
            // Only regenerate the contact entry box if we really did remove an entry.
            updateRecipients();
        }
    }

    protected void updateRecipients() {
        sLog.d("updateRecipients");
        // This can be called when we're in a postDestroy state.  Process differently.
        if (getActivity() != null) {
            sLog.d("got Activity");
            SpannableStringBuilder sb = new SpannableStringBuilder();
            for (IMRecipient recipient : mRecipients) {
                // Chips are separated by two spaces.
                if (sb.length() != 0) {
                    sb.append("  ");
                }
                final int start = sb.length();

                String addressForDisplay = recipient.getNameForDisplay(mFormatter);
                // Cap recipient length to 30 characters
                if (addressForDisplay.length() > 30)
                    addressForDisplay = getActivity().getString(R.string.im_recipient_elipsis, addressForDisplay.substring(0, 30));
                sb.append(addressForDisplay);
                // A clickable span that opens the edit/delete dialog.
                ClickableSpan clickableSpan =
                        new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                sLog.user("Show context menu for participant ", recipient);
                                EditDeleteDialog
                                        .newInstance(SelectByIMFragment.this, recipient, mFormatter)
                                        .show(getFragmentManager(), "dialog");
                            }
                        };
                // The clickable span and the image span cover the same range, so tapping the drawn
                // chip opens the edit/delete dialog.
                sb.setSpan(clickableSpan, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Enclose the addressForDisplay in a nice looking box.
                TextView view = createRecipientView(addressForDisplay);
                Drawable drawable = convertViewToDrawable(view);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                sb.setSpan(new CenteredImageSpan(drawable), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            mContactsEntryView.setText(sb);

            // The trailing space and newline keep the cursor past the chips. The selection is then
            // moved to the very end of the text.
            if (sb.length() > 0) {
                // Append a couple of characters to the text so we don't get auto-completions.
                mContactsEntryView.append(" ");
                mContactsEntryView.append("\n ");
                mContactsEntryView.setSelection(mContactsEntryView.getText().length());
            }
            // Reinstate the recipient view and message action mode.
            setUpAction();
            setUpAutoComplete();
        } else {
            // Without an activity there is no view to update, so the list is persisted instead.
            sLog.d("Activity isn't valid - store the recipients in case we get destroyed.");
            // Persist the recipients so we can recover from a destroyed state.
            storeRecipients();
        }
    }

    /**
     * This returns the live set, not a copy.
     */
    public Set<IMRecipient> getRecipients() {
        return mRecipients;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        sLog.d("onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes and cancelled results are passed through without changing the list.
        // A successful pick replaces the whole list.
        if (requestCode == REQUEST_CODE_PICK_IM_CONTACTS && resultCode == Activity.RESULT_OK) {
            sLog.d("participant pick result ", data);
            sLog.i("User changed IM contact choices");
            // Update our contact list
            ArrayList<IMRecipient> recipients = data.getParcelableArrayListExtra("recipients");
            mRecipients.clear();
            mRecipients.addAll(recipients);

            onContactsUpdated();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        sLog.d("onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // The set is copied because putParcelableArrayList takes an ArrayList.
        outState.putParcelableArrayList("recipients", new ArrayList<>(mRecipients));
    }

    private TextView createRecipientView(String name) {
        sLog.d("createRecipientView");
        TextView view = new TextView(getActivity());
        view.setText(name);
        Compat.setTextAppearance(getActivity(), view, R.style.chatRecipTextAppearance);
        view.setBackgroundResource(R.drawable.recipient_background_shape);
        int py = getResources().getDimensionPixelSize(R.dimen.chat_recip_padding);
        // The same padding is applied on all four sides.
        view.setPadding(py, py, py, py);
        view.setGravity(Gravity.CENTER);

        return view;
    }

    private Drawable convertViewToDrawable(View view) {
        sLog.d("convertViewToDrawable");
        // UNSPECIFIED in both directions lets the view take its natural size. Layout must happen
        // before the drawing cache can be captured.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, widthSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.setDrawingCacheEnabled(true);

        Resources resources = getActivity().getResources();

        return new BitmapDrawable(resources, view.getDrawingCache());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.new_msg_menu, menu);
        FrontendUtils.tintMenuItems(getActivity(), menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The attach item is hidden on this screen.
        menu.findItem(R.id.chat_attach).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.chat_attach) {
            // Typed text is turned into recipients before the attachment chooser opens. The cast
            // assumes the fragment with id text_chat is a TextSender.
            useCurrentContactText();
            sLog.user("Clicked chat_attach");
            TextSender textSender = (TextSender) getFragmentManager().findFragmentById(R.id.text_chat);
            textSender.displayAttachmentTypeChooser(false);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onContactsUpdated() {
        sLog.i("handling contact change");
        // Cleared before the new lookups start, so callbacks from earlier lookups are ignored.
        mPendingRecipients.clear();
        if (getActivity() != null) {
            sLog.d("got Activity");
            // Make sure that this gets done on the UI thread as it can be called from a
            // worker / other thread.
            getActivity().runOnUiThread(() -> {
                final LinkedHashSet<IMRecipient> recipients = new LinkedHashSet<>();
                // Recipients for SMS are kept in a separate set
                final LinkedHashSet<IMRecipient> smsRecipients = new LinkedHashSet<>();
                sLog.d("This is a set of recipients which we require a contact match for.");

                for (IMRecipient recipient : mRecipients) {
                    sLog.d("add pending recipient: ", recipient);
                    if (recipient.isSms()) {
                        // Make sure we get rid of any internal formatting
                        recipient = IMRecipient.fromSms(null, recipient.getNumber(), mFormatter);
                        smsRecipients.add(recipient);
                    } else {
                        recipients.add(recipient);
                    }
                }
                // Start with just the SMS recipients, then look up every recipient.
                mRecipients = smsRecipients;
                for (IMRecipient recipient : recipients) {
                    doContactLookup(recipient, true, false);
                }
                for (IMRecipient recipient : smsRecipients) {
                    doContactLookup(recipient, true, false);
                }
            });
        }
    }

    public static class EditDeleteDialog extends AccessionDialogFragment {
        private static final String ARG_RECIPIENT = "recipient";
        private static final String ARG_TITLE = "title";

        public static EditDeleteDialog newInstance(SelectByIMFragment fragment, IMRecipient recipient, CommPortalPhoneNumberUtil utils) {
            sLog.d("newInstance (Edit)");
            Bundle arguments = new Bundle();
            arguments.putParcelable(ARG_RECIPIENT, recipient);
            String title;
            // Group recipients are titled by name; everyone else is titled by address.
            if (recipient.isGroupContact() || GroupChatManager.isGroupChatRoomId(recipient.getAddress())) {
                title = recipient.getNameForDisplay(utils);
            } else {
                title = recipient.getAddressForDisplay(utils);
            }

            arguments.putString(ARG_TITLE, title);
            EditDeleteDialog frag = new EditDeleteDialog();
            // The target fragment lets the button handlers reach the selecting fragment.
            frag.setTargetFragment(fragment, 0);
            frag.setArguments(arguments);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);

            final IMRecipient recipient = getArguments().getParcelable(ARG_RECIPIENT);

            Activity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getArguments().getString(ARG_TITLE));

            // Editing is offered only for individual recipients. It removes the recipient and puts
            // its raw number or address back in the entry box.
            if (!recipient.isGroupContact() && !GroupChatManager.isGroupChatRoomId(recipient.getAddress())) {
                builder.setPositiveButton(R.string.im_edit_button,
                        (dialog, id) -> {
                            sLog.user("Edit participant ", recipient);
                            // Remove the recipient from the list to edit and have their
                            // address pop into the roster.  Then have the cursor in the
                            // roster so the user can continue editting.
                            SelectByIMFragment fragment = (SelectByIMFragment) getTargetFragment();
                            fragment.removeRecipient(recipient);
                            fragment.mContactsEntryView.setText(
                                    recipient.isSms() ? recipient.getNumber() : recipient.getAddress());
                            fragment.mContactsEntryView.requestFocus();
                        });
            }

            builder.setNegativeButton(R.string.im_delete_button,
                    (dialog, id) -> {
                        sLog.user("Delete participant ", recipient);
                        SelectByIMFragment fragment = (SelectByIMFragment) getTargetFragment();
                        fragment.removeRecipient(recipient);
                    });

            // If this recipient is already in the address book, offer to view its contact page
            // Otherwise, if it's a phone number, offer to add them to address book
            if (recipient.isContact(activity)) {
                builder.setNeutralButton(R.string.mms_view_recipient_button,
                        (dialog, id) -> {
                            sLog.user("View Contact for participant ", recipient);
                            SelectByIMFragment fragment = (SelectByIMFragment) getTargetFragment();
                            // This assumes the hosting activity implements IMChooserParent.
                            IMChooserParent parentActivity = (IMChooserParent) fragment.getActivity();
                            parentActivity.onViewContactPressed(recipient);
                        });
            } else if (recipient.isSms()) {
                builder.setNeutralButton(R.string.mms_add_recipient_to_contacts_button,
                        (dialog, id) -> {
                            sLog.user("Add contact from participant ", recipient);
                            SelectByIMFragment fragment = (SelectByIMFragment) getTargetFragment();
                            IMChooserParent parentActivity = (IMChooserParent) fragment.getActivity();
                            parentActivity.onAddContactPressed(recipient.getNumber());
                        });
            }

            return builder.create();
        }
    }
}
