/*
 * Recipient picker for composing a message, built on SelectByIMFragment with IM-and-SMS rules. Its
 * autocomplete suggestions depend on whether integrated SMS is on and on the first recipient's
 * kind, and extra recipients are refused unless group IM is enabled or the first recipient is SMS.
 * setUpAction hands the TextSender the recipient list with groups unpacked, and gets callbacks
 * that replace the list, pause or resume buddy-list observation, and drop recipients after
 * successful sends. Text typed in the entry is throttled to 150 ms and forwarded to a listener the
 * host activity sets.
 */
package com.cysadex.im.frontend;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Gamma.R;
import com.cysadex.groupcontacts.frontend.GroupContactHelper;
import com.cysadex.im.IMUtils;
import com.cysadex.log.Logger;
import com.cysadex.meeting.frontend.SpaceTokenizer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Fragment which displays controls allowing a user to select IM recipients.
 */
public class IMNewMsgFragment extends SelectByIMFragment {

    private static final Logger sLog = new Logger(IMNewMsgFragment.class);
    private RecipientTextChangedListener recipientTextChangeListener;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate runs so that any use of this key during base-class
        // creation sees this value.
        PREF_RECIPIENTS = "imRecipients";
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class's returned view is discarded; only this layout is returned.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.im_new_msg, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // One subscription per view instance; onDestroyView uses clear rather than dispose, so the
        // same container accepts a new subscription when the view is recreated.
        compositeDisposable.add(contactsEntryChangesDisposable());
    }

    @Override
    public void onDestroyView() {
        compositeDisposable.clear();
        super.onDestroyView();
    }

    @Override
    protected void setContactPicker(View contentView) {
        View button = contentView.findViewById(R.id.pickContactButton);
        button.setOnClickListener((View v) -> {
            sLog.user("Clicked 'Add Participants' button");
            // The current recipients are copied into an ArrayList, the type this extra takes.
            Intent addParticipantsIntent = new Intent(getActivity(),
                        IMAddParticipantsActivity.class)
                        .putParcelableArrayListExtra("recipients", new ArrayList<IMRecipient>(mRecipients));
            // Opens the add-participants screen with a copy of the current recipients, tagged with
            // REQUEST_CODE_PICK_IM_CONTACTS.
            startActivityForResult(addParticipantsIntent,
                                      REQUEST_CODE_PICK_IM_CONTACTS);
        });
    }

    @Override
    protected void setUpAutoComplete() {
        sLog.d("setUpAutoComplete");

        //Make sure we do the correct thing if someone clears all recipients
        boolean recipientListEmpty = true;
        boolean firstRecipientIsSms = false;
        for (IMRecipient recipient:mRecipients) {
            recipientListEmpty = false;
            firstRecipientIsSms = recipient.isSms();
            break;
        }

        IMAutocompleteRecipientAdapter autocompleteAdapter;
        // Figure out which adapter to use
        if (IMHelper.isIntegratedSmsEnabled(mActivity) && recipientListEmpty) {
            // If integrated SMS is configured and we have no recipient selected, then
            // we don't know whether we're going to be chatting over IM or SMS yet so
            // show everything
            autocompleteAdapter = new IMAutocompleteRecipientAdapter(mActivity, true, true, true, false);
        } else if(IMHelper.isIntegratedSmsEnabled(mActivity) && firstRecipientIsSms) {
            // If integrated SMS is configured and we have just an SMS number, then we're going to
            // be chatting over SMS so show SMS numbers
            autocompleteAdapter = new IMAutocompleteRecipientAdapter(mActivity, false, true, false, false);
        } else {
            // If integrated SMS isn't configured, or if we have an IM contact already, then just show
            // IM contacts.
            autocompleteAdapter = new IMAutocompleteRecipientAdapter(mActivity, true, false, true, false);
            // The group hint is set only in the IM-only case; the other two adapters keep the
            // layout's hint.
            mContactsEntryView.setHint(R.string.group_im_new_msg_recipient_hint);
        }


        mContactsEntryView.setAdapter(autocompleteAdapter);
        mContactsEntryView.setTokenizer(new SpaceTokenizer());
        final IMAutocompleteRecipientAdapter thisAdapter = autocompleteAdapter;
        mContactsEntryView.setOnItemClickListener((parent, view, position, id) -> {
            IMRecipient r = thisAdapter.getRecipientForPosition(position);
            sLog.user("Select participant from suggestions: ", r);

            // SMS suggestions are added here directly, and every selection, SMS or not, then goes
            // through doContactLookup.
            if (r.isSms()) {
                addRecipient(r);
            }

            doContactLookup(r, true, false);
        });

        // s is captured once at setup. On DEL key-up the current text is compared with that
        // snapshot, and if it is more than 2 characters shorter the last recipient in iteration
        // order is removed. For example, a snapshot of "alice bob " (10) against "alice " (6)
        // gives 4, which removes one recipient. Returning false lets the key event continue to
        // default handling.
        final String s = mContactsEntryView.getText().toString();
        mContactsEntryView.setOnKeyListener((v, keyCode, event) -> {
             EditText editText = (EditText)v;
             String now = editText.getText().toString();

             if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_UP)) {
                 int difference = s.length() - now.length();
                  if (difference > 2) {
                      //We've deleted a whole token...
                      Object[] toks = mRecipients.toArray();
                      IMRecipient imRecipient = (IMRecipient)toks[mRecipients.size() - 1];
                      mRecipients.remove(imRecipient);
                      updateRecipients();
                  }
             }
            return false;
        });
    }

    @Override
    protected void addRecipient(IMRecipient r) {
        sLog.d("addRecipient");

        // Adding is allowed when group IM is enabled, when the list is empty, or when the first
        // recipient is SMS. So with group IM off and one IM contact present, a second contact is
        // refused with a toast.
        if ((IMHelper.isGroupIMEnabled(getActivity())) || (mRecipients.size() == 0) || mRecipients.iterator().next().isSms()) {
            mRecipients.add(r);
            updateRecipients();
        } else {
            ToastDisplayer toastDisplayer = new ToastDisplayer(getActivity());
            toastDisplayer.showToast(R.string.chat_too_many_recipients, 0, 0, 15);
        }
    }

    @Override
    protected void setUpAction() {
        sLog.d("setUpAction");

        TextSender sender = (TextSender) getFragmentManager().findFragmentById(R.id.text_chat);
        // With no TextSender in the fragment manager, nothing is wired and the sender keeps its
        // previous recipients.
        if (sender != null) {
            final GroupContactHelper groupContactHelper = new GroupContactHelper(getActivity());
            // Group contacts are expanded into their members for sending, while the flag tells the
            // sender whether any groups were among the originals.
            final List<IMRecipient> recipientList = new ArrayList<>(groupContactHelper.unpackRecipients(mRecipients));
            final IMRecipient[] participantsList;
            participantsList = recipientList.toArray(new IMRecipient[0]);

            sender.setRecipients(participantsList, groupContactHelper.doesRecipientsIncludeGroupContact(mRecipients), new TextSenderListener() {
                @Override
                public  void onRecipientListChanged(@NonNull IMRecipient[] newList) {
                    // Replace the recipients with the updated list.
                    List<IMRecipient> badRecipients = Arrays.asList(newList);

                    // The whole list is replaced by the sender's list before onContactsUpdated
                    // refreshes the picker.
                    mRecipients.clear();
                    mRecipients.addAll(badRecipients);

                    onContactsUpdated();
                }
                @Override
                public void inhibitBuddyChangeListeners() {
                    unregisterBuddyListObserver();
                }

                @Override
                public void restartBuddyChangeListeners() {
                    registerBuddyListObserver();
                }
                @Override
                public void onSendSuccess(@NonNull String[] restrictedJids) {
                        for (String restrictedJid : restrictedJids) {
                            // Find the restrictedJid in the group list, and remove it
                            sLog.d("Sent to ", restrictedJid, " successfully");
                            String strippedJid = mIMSystem.convertJidToJid(restrictedJid, false);


                            boolean found = false;
                            for (IMRecipient recipient : mRecipients) {
                                List<IMRecipient> recipientList = new ArrayList<>(groupContactHelper.unpackRecipients(Arrays.asList(recipient)));
                                for (IMRecipient contact : recipientList) {
                                    // we need to check this recipient
                                    String jid = contact.getJid(mIMSystem);
                                    String fullJid = mIMSystem.convertJidToJid(jid,
                                            false);

                                    if (fullJid.equals(strippedJid)) {
                                        removeRecipient(recipient);

                                        sLog.d("Removed ", jid);
                                        found = true;
                                        break;
                                    }
                                }
                                if (found) {
                                    break;
                                }
                            }
                            if (!found) {
                                // We have failed to find that jid in the list
                                sLog.e("Failed to find: " , restrictedJid);
                            }
                    }
                }
            });
            // Configures the sender as a new-message composer with no conversation details yet.
            sender.setConversationDetails(IMConversationType.MESSAGE_COMPOSER,
                                          null,
                                          null,
                                          null,
                                          false,
                                          null,
                                          null);
        }
    }

    @Override
    protected boolean isSms(String address) {

        boolean firstRecipientIsSms = false;

        if (IMHelper.isSmsEnabled(mActivity)) {
            boolean recipientListEmpty = true;
            firstRecipientIsSms = false;
            for (IMRecipient recipient : mRecipients) {
                firstRecipientIsSms = recipient.isSms();
                recipientListEmpty = false;
                break;
            }

            if (recipientListEmpty) {
                return IMUtils.isValidSmsNumber(mActivity, address);
            }
        }
        return firstRecipientIsSms;
    }

    @Override
    protected void showBadAddressDialog(IMRecipient recipient) {
        sLog.d("show bad address dialog");
        InvalidRecipientReason reason;

        // With integrated SMS and at least one recipient, the reason is INVALID_PHONE_NUMBER for
        // an SMS address, INVALID_SECOND_IM_RECIPIENT when group IM is enabled, and
        // RECIPIENT_ALREADY_SELECTED otherwise. An empty list gives INVALID_FIRST_IM_RECIPIENT.
        // Without integrated SMS the IM system supplies the reason.
        if (IMHelper.isIntegratedSmsEnabled(mActivity)) {
            if (mRecipients.size() >= 1) {
                if (recipient.isSms()) {
                    reason = InvalidRecipientReason.INVALID_PHONE_NUMBER;
                } else if (IMHelper.isGroupIMEnabled(mActivity)) {
                    reason = InvalidRecipientReason.INVALID_SECOND_IM_RECIPIENT;
                } else {
                    reason = InvalidRecipientReason.RECIPIENT_ALREADY_SELECTED;
                }
            } else {
                reason = InvalidRecipientReason.INVALID_FIRST_IM_RECIPIENT;
            }
        } else {
            reason = mIMSystem.getInvalidRecipientReason();
        }

        reason.showWarning((FragmentActivity)mActivity, recipient, mFormatter);
    }

    private Disposable contactsEntryChangesDisposable() {
        // throttleLast forwards only the latest text at the end of each 150 ms window, so a burst
        // of keystrokes reaches the listener once per window.
        return RxTextView.textChanges(mContactsEntryView)
                // Throttle stop the search from being triggered too quickly and
                // causing confusing timeout messages to the user
                .throttleLast(150, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(text -> updateRecipientChangeListener(text));
    }

    private void updateRecipientChangeListener(CharSequence text) {
        // Until the host calls setRecipientTextChangeListener, text changes are dropped.
        if (recipientTextChangeListener != null) {
            recipientTextChangeListener.onRecipientTextChanged(text.toString());
        }
    }

    public void setRecipientTextChangeListener(RecipientTextChangedListener listener) {
        this.recipientTextChangeListener = listener;
    }

    /**
     * IMNewActivity sets its TextSender fragment as this listener in completeCreate.
     */
    public interface RecipientTextChangedListener {
        void onRecipientTextChanged(String s);
    }

}
