package com.cysadex.contacts.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.cysadex.common.frontend.AccessionDialogFragment;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

/**
 * A custom dialog that presents the user with the choice to pick one of the given chat
 * addresses, add a new chat address, link with an existing chat address, or remove the
 * currently bound chat address.  The choice is reported to the owning activity, which must
 * implement ChatAddressSelectionListener.
 */
public class SelectChatAddressDialog extends AccessionDialogFragment {
    /**
     * Argument keys. They must match between newInstance and onCreateDialog.
     */
    private static final String MAILBOX_ID_TAG = "mailbox_id";
    private static final String CHAT_ADDRESSES_TAG = "chat_addresses";
    private static final Logger sLog = new Logger(SelectChatAddressDialog.class);

    private ChatAddressSelectionListener mListener;

    public static SelectChatAddressDialog newInstance(long mailboxId, String[] accounts) {
        // Capacity hint for the two arguments below.
        Bundle bundle = new Bundle(2);
        bundle.putLong(MAILBOX_ID_TAG, mailboxId);
        bundle.putStringArray(CHAT_ADDRESSES_TAG, accounts);

        SelectChatAddressDialog fragment = new SelectChatAddressDialog();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder's dialog is returned, not the one from super.
        super.onCreateDialog(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.contacts_select_address_title);

        // Assumes the fragment was made by newInstance. A null array fails at .length below.
        final String[] accountDisplayNames = getArguments().getStringArray(CHAT_ADDRESSES_TAG);
        // The mailbox ID of the local contact that we are editing
        final long mailboxId = getArguments().getLong(MAILBOX_ID_TAG);
        final String newAccountText = getString(R.string.contacts_add_new_chat_address);
        final String existingAccountText = getString(R.string.contacts_link_with_chat_address);
        final String cancelText = getString(R.string.global_Cancel);
        final String removeAidText = getString(R.string.contacts_link_none);

        // Four fixed rows follow the addresses: remove, add new, link existing, cancel. With 3
        // addresses the array has 7 entries, and indexes 3 to 6 are the extras. The index checks
        // in the click handler depend on this order.
        CharSequence[] items = new CharSequence[accountDisplayNames.length + 4];

        // Fill up the beginning of the array with the list of
        // chat addresses
        System.arraycopy(accountDisplayNames, 0, items, 0, accountDisplayNames.length);

        // this dialog is set to be owned by the activity itself
        mListener = (ChatAddressSelectionListener)getActivity();

        // Fill up the end of the array with the extra options available in this dialog
        items[accountDisplayNames.length] = removeAidText;
        items[accountDisplayNames.length + 1] = newAccountText;
        items[accountDisplayNames.length + 2] = existingAccountText;
        items[accountDisplayNames.length + 3] = cancelText;

        // When user taps an option, check which one was tapped
        builder.setItems(items, (dialog, which) -> {
            // mListener is the host activity, cast above. A host that does not implement
            // ChatAddressSelectionListener fails with ClassCastException when the dialog is
            // created.
            if (which < accountDisplayNames.length) {
                // Selected one of the listed chat addresses
                sLog.user("Choose chat address: ", accountDisplayNames[which]);
                final String chatAddress = accountDisplayNames[which];
                mListener.onChatAddressSelected(chatAddress);
                dialog.dismiss();
            } else if (which == accountDisplayNames.length) {
                // Option to remove the chat address link
                sLog.user("Link with no chat address");
                // An empty address tells the listener to remove the link.
                mListener.onChatAddressSelected("");
                dialog.dismiss();
            } else if (which == accountDisplayNames.length + 1) {
                // Create new account
                sLog.user("Add a new chat address");
                // Dismissed before the add dialog is shown, so the two are never on screen
                // together.
                dialog.dismiss();

                // Launch the add new account dialog
                AddNewChatAddressDialog addNewChatAddressDialog = AddNewChatAddressDialog.newInstance(null);
                addNewChatAddressDialog.show(getActivity().getSupportFragmentManager(), "AddNewChatAddressDialog");
            } else if (which == accountDisplayNames.length + 2) {
                // Use existing account
                sLog.user("Link with existing chat address");
                // Start the chat address linking activity
                Intent linkChatAddressIntent = new Intent(getActivity(), ChooseChatAddressActivity.class)
                        .putExtra("com.cysadex.cp.Gamma.MailboxId", mailboxId);
                // Started from the activity, not the fragment, so the result arrives in the
                // activity's onActivityResult with request code 0.
                getActivity().startActivityForResult(linkChatAddressIntent, ContactEditActivity.CHOOSE_CHAT_ADDRESS);
                dialog.dismiss();
            } else {
                // Cancel
                sLog.user("Cancel");
                // cancel, unlike dismiss, also fires the dialog's cancel callbacks.
                dialog.cancel();
            }
        });

        return builder.create();
    }
}
