/*
 * Runs the IM-contacts page of the meeting-invite screen on top of SelectByIMFragment, which owns
 * the shared mRecipients list, the mContactsEntryView entry field and mIMSystem. Picking an
 * autocomplete suggestion expands a group contact through doContactLookup, but only when the group
 * has members, and accepts an individual contact only when its presence is online. Each change to
 * the list goes through updateRecipients, and setUpAction passes the count to the parent activity
 * for its action button. checkForOfflineRecipients splits the list by presence and, when any
 * contact is offline, shows a dialog whose callback replaces the list with the user's choice and
 * starts the meeting.
 */
package com.cysadex.meeting.frontend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cysadex.common.BrandingUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.groupcontacts.GroupContactManager;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMUtils;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.im.frontend.IMAddParticipantsActivity;
import com.cysadex.im.frontend.IMAutocompleteRecipientAdapter;
import com.cysadex.im.frontend.IMCannotAddContactsDialogFragment;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.im.frontend.InvalidRecipientReason;
import com.cysadex.im.frontend.SelectByIMFragment;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * Fragment implementation dealing with IM meeting invites
 */
public class InviteByIMFragment extends SelectByIMFragment implements IMCannotAddContactsDialogFragment.IMCannotAddContactsDialogFragmentListener
{

    private InviteMeetingParticipantsActivity mParentActivity;
    private static final Logger sLog = new Logger(InviteByIMFragment.class);


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The cast ties this fragment to InviteMeetingParticipantsActivity; attaching it to any
        // other activity throws ClassCastException.
        mParentActivity = (InviteMeetingParticipantsActivity)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate so the key is already set for anything the base class
        // does while it is created.
        PREF_RECIPIENTS = "meetingInvitees";
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // The base class's view is thrown away; super is called only for its side effects, and
        // this layout is what gets shown.
        return inflater.inflate(R.layout.im_new_meeting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        sLog.d("onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // Sets the hint value for im contacts text.
        BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
        // The dial-out wording is used only when branding allows dial-out, and the brand name is
        // passed as the format argument in both cases.
        String hint = getString(brandingUtils.isDialOutAllowed() ?
                                R.string.im_invite_hint_with_dialout : R.string.im_invite_hint,
                                brandingUtils.getName());
        TextView hintField = (TextView) view.findViewById(R.id.only_im_contacts);
        hintField.setText(hint);

        // Show keyboard
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the soft keyboard on the entry field without forcing it open.
        mgr.showSoftInput(mContactsEntryView, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    protected void setContactPicker(View view)
    {
        // Setup the button to go contact picker
        view.findViewById(R.id.pickContactButton).setOnClickListener((v) ->
        {
            sLog.user("Clicked 'Add Participants' button");
            Intent i = new Intent(getActivity(), IMAddParticipantsActivity.class);
            // Sends a copy of the current selection to the picker so it opens with those contacts
            // already chosen, and "is meeting" puts the picker in meeting mode.
            i.putParcelableArrayListExtra("recipients", new ArrayList<>(mRecipients));
            i.putExtra("is meeting", true);
            // The request code identifies the result coming back from this picker.
            startActivityForResult(i, REQUEST_CODE_PICK_IM_CONTACTS);
        });
    }

    @Override
    protected void setUpAutoComplete()
    {
        sLog.d("setUpAutoComplete");
        // Configure the autocomplete contact view
        IMAutocompleteRecipientAdapter autocompleteRecipientAdapter =
            new IMAutocompleteRecipientAdapter(mActivity, true, false, true, true);
        mContactsEntryView.setHint(R.string.group_im_new_msg_recipient_hint);
        mContactsEntryView.setAdapter(autocompleteRecipientAdapter);

        // Captured once, when autocomplete is set up; the key listener below measures deletions
        // against this length rather than against the previous keystroke.
        final String initialText = mContactsEntryView.getText().toString();
        mContactsEntryView.setTokenizer(new SpaceTokenizer());

        mContactsEntryView.setOnItemClickListener((parent, view, position, id) ->
        {
            IMRecipient recipient = autocompleteRecipientAdapter.getRecipientForPosition(position);
            sLog.user("Select participant from suggestions: ", recipient);
            if (recipient.isGroupContact())
            {
                long groupContactId = recipient.getContactId(getActivity());
                List<IMRecipient> groupContactsRecipients = GroupContactManager.getGroupContactMembersAsIMRecipients(getActivity(),
                        groupContactId);
                // A group with no members shows a warning and adds nothing.
                if (groupContactsRecipients.isEmpty())
                {
                    InvalidRecipientReason.GROUP_CONTACT_EMPTY.showWarning(mParentActivity);
                }
                else
                {
                    doContactLookup(recipient, true, false);
                }
            }
            else
            {
                // If the recipient is not online, show an error.
                LocalizedPresence recipientPresence = IMUtils.getPresence(mActivity, recipient.getJid(mIMSystem));
                // A missing presence counts as offline, so contacts with unknown status are
                // refused in the same way.
                if (recipientPresence == null || !recipientPresence.isOnline)
                {
                    // If the selected recipient is offline, show a warning.
                    InvalidRecipientReason.MEETING_CONTACT_OFFLINE.showWarning(mParentActivity);
                }
                else
                {
                    // SMS recipients are added directly and then also go through the lookup.
                    if (recipient.isSms())
                    {
                        addRecipient(recipient);
                    }

                    doContactLookup(recipient, true, false);
                    // Only the individual-contact path clears the typed text; the group path
                    // leaves it in place.
                    mContactsEntryView.setText("");
                }
            }
        });

        mContactsEntryView.setOnKeyListener((View v, int keyCode, KeyEvent event) ->
        {
            // IF this was a delete event, AND it has likely deleted more than 2 chars, then a token has already
            // been removed.  Find the latest recipient and remove it from the list
            String currentContactText = ((EditText) v).getText().toString();
            // Fires only on the key-up of DEL, and only when the text is at least three characters
            // shorter than initialText. For example, if initialText had 10 characters and the
            // field now has 7, 10 - 7 = 3 > 2, so a whole token is taken to be gone.
            if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_UP)
                                                  && (initialText.length() - currentContactText.length() > 2))
            {
                // Removes the last element in the collection's iteration order, which is the
                // recipient treated as the one whose token was just deleted.
                mRecipients.remove(mRecipients.toArray()[mRecipients.size() - 1]);
                updateRecipients();
            }
            // Returning false leaves the key event unconsumed, so the field still processes the
            // deletion itself.
            return false;
        });
    }


    /**
     * Both wrappers are protected in this package, which lets other classes in this package reach
     * the base class's protected methods, since the base class lives in another package.
     */
    protected boolean useCurrentContactTextWrapper()
    {
        sLog.d("useCurrentContactTextWrapper");
        return useCurrentContactText();
    }


    protected void clearAddressesWrapper()
    {
        clearAddresses();
    }

    @Override
    protected void addRecipient(IMRecipient recipient)
    {
        sLog.d("addRecipient");
        // No duplicate check is made here; updateRecipients refreshes what is shown.
        mRecipients.add(recipient);
        updateRecipients();
    }


    /**
     * Return true if there were offline presences.
     */
    boolean checkForOfflineRecipients()
    {
        ArrayList<IMRecipient> onlineRecipients = new ArrayList<>();
        ArrayList<IMRecipient> offlineRecipients = new ArrayList<>();
        for (IMRecipient recipient : mRecipients)
        {
            // Group contacts and group chat room ids skip the presence lookup and always count as
            // online.
            if (recipient.isGroupContact() || GroupChatManager.isGroupChatRoomId(recipient.getAddress()))
            {
                onlineRecipients.add(recipient);
            }
            else
            {
                LocalizedPresence recipientPresence = IMUtils.getPresence(mActivity, recipient.getJid(mIMSystem));
                if (recipientPresence != null && recipientPresence.isOnline)
                {
                    onlineRecipients.add(recipient);
                }
                else
                {
                    offlineRecipients.add(recipient);
                }
            }
        }

        if (!offlineRecipients.isEmpty())
        {
            // This fragment is passed as the listener, so the user's choice comes back through
            // onFinishIMCannotAddContactsChooserDialog.
            IMCannotAddContactsDialogFragment dialog = IMCannotAddContactsDialogFragment.newInstance(this, offlineRecipients, onlineRecipients, true);
            dialog.show(mParentActivity.getSupportFragmentManager(), "attachment_type_chooser");
        }
        // True means the dialog is now showing, and the meeting is started from its callback
        // instead.
        return !offlineRecipients.isEmpty();
    }


    /*
     * Implements IMCannotAddContactsDialogFragmentListener
     */

    @Override
    public void onFinishIMCannotAddContactsChooserDialog(IMCannotAddContactsDialogFragment imCannotAddContactsDialogFragment, List<IMRecipient> selectedContacts)
    {
        // Keeps only the selected contacts, then starts the meeting with getRecipients().
        mRecipients.clear();
        // The dialog's selection fully replaces the list rather than being merged into it.
        mRecipients.addAll(selectedContacts);
        updateRecipients();
        mParentActivity.startMeeting(getRecipients());
    }

    @Override
    protected void setUpAction()
    {
        sLog.d("setUpAction");
        // The parent builds its action button text from the current number of recipients.
        mParentActivity.setActionButtonText(mRecipients.size());
    }


    @Override
    protected void showBadAddressDialog(IMRecipient recipient)
    {
        sLog.d("show bad address dialog");
        // Passes mFormatter so the warning can show the unmatched recipient formatted.
        InvalidRecipientReason.MEETING_NO_MATCHING_CONTACT.showWarning(mParentActivity, recipient, mFormatter);
    }

    @Override
    protected boolean isSms(String sendto)
    {
        // Never treated as SMS.
        return false;
    }
}
