package com.cysadex.contacts.frontend;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.cysadex.log.Logger;

/**
 * Fragment containing the list of contacts for the Link Contact screen
 */
public class LinkContactFragment extends AbstractContactsListFragment {
    private static final Logger sLog = new Logger(LinkContactFragment.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the ID of the contact to exclude from the list from the fragment's arguments
        mExcludeContactId = getArguments().getLong("contact_id");
        sLog.i("Exclude contact ID: ", mExcludeContactId);
    }

    /**
     * Link to an existing contact
     * @param existingContact   The Uri of the existing contact to link to
     */
    private void linkContact(Uri existingContact) {
        sLog.d("linkContact for ", existingContact);

        // Send the contact back to the LinkContactActivity's calling activity
        // via an intent
        Intent intent = new Intent();
        // The lookup URI is passed back as a string, so the caller has to parse it.
        intent.putExtra("com.cysadex.cp.Gamma.ContactLookupUri", existingContact.toString());
        mParent.setResult(Activity.RESULT_OK, intent);
        mParent.finish();
    }

    @Override
    protected void handleUserShortClickOnContact(Uri contactUri) {
        // If the contact was clicked, link the contact
        linkContact(contactUri);
    }

    /**
     * showGroupContacts returns false, so such a click means the list and these settings disagree.
     */
    @Override
    protected void handleUserShortClickOnGroupContact(long contactId) {
        // Not supported in Link Contact
        throw new IllegalStateException();
    }

    /**
     * showLargeBGContacts returns false, so this handler is never meant to run.
     */
    @Override
    protected void handleUserShortClickOnLargeBGContact(View view, ContactsListData contactsListData) {
        // Not supported in Link Contact
        throw new IllegalStateException();
    }

    /**
     * All filters are off, so every contact is listed except the excluded one.
     */
    @Override
    boolean onlyShowContactsWithChatAddresses() {
        return false;
    }

    @Override
    boolean onlyShowContactsWithNumbers() {
        return false;
    }

    @Override
    boolean showGroupContacts() {
        return false;
    }

    @Override
    boolean showLargeBGContacts() {
        return false;
    }

    @Override
    protected boolean contextMenuSupported() {
        return false;
    }

    @Override
    boolean greyOutMergedContacts() {
        return false;
    }
}
