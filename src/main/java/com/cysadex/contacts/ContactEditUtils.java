/*
 * Applies user edits to CommPortal contacts: creating a contact from form data, updating an
 * existing raw contact, and deleting a contact along with its chat contacts. Each write goes
 * through a ContactManager call that fills a BatchOperation, which is then executed. A contact
 * count stored under a Constants key goes up after an add and down after a delete. countCPContacts
 * reads that count back, defaulting to zero.
 */
package com.cysadex.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.cysadex.call.SipStore;
import com.cysadex.common.Constants;
import com.cysadex.contacts.frontend.ContactData;
import com.cysadex.engine.BatchOperation;
import com.cysadex.im.ChatConnectionResult;
import com.cysadex.im.IMUtils;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.Collections;

import org.koin.java.KoinJavaComponent;

public class ContactEditUtils {

    private final Context mContext;
    private final ContentResolver mContentResolver;
    private final RawContactUtils mRawContactUtils;

    private static final Logger sLog = new Logger(ContactEditUtils.class);

    public ContactEditUtils(Context context) {
        mRawContactUtils = KoinJavaComponent.get(RawContactUtils.class);
        mContext = context;
        mContentResolver = mContext.getContentResolver();
    }

    public void addNewContact(ArrayList<ContactData> contactDataList, String commPortalUsername) {
        sLog.d("addNewContact");

        // The raw contact ID is null because the contact does not exist yet.
        CPContact contact = CPContact.fromData(mContext, null, contactDataList);
        addNewContact(contact, commPortalUsername);
    }

    public void deleteContact(Uri lookupUri, String commPortalUsername) {
        sLog.i("Deleting contact with key: ", lookupUri);
        try {
            Long rawContactId = mRawContactUtils.getCommPortalContactRawId(lookupUri, commPortalUsername);
            // Delete the CommPortal contact
            BatchOperation batchOperation = new BatchOperation(mContentResolver, "delete contact");
            ContactManager contactManager = KoinJavaComponent.get(ContactManager.class);
            // This call only fills the batch; nothing is written until execute runs.
            contactManager.deleteContact(mContentResolver, rawContactId, batchOperation, false, null, false);
            batchOperation.execute();
            // Update the CommPortal contact count
            int numberOfContacts = countCPContacts();
            // Skipping the decrement at zero keeps the stored count from going negative, so a
            // count of 0 stays 0.
            if (numberOfContacts > 0) {
                Constants.putInt(mContext, "com.cysadex.cp.Gamma.NumberCpContacts", numberOfContacts - 1);
            }
        } catch (Exception e) {
            sLog.w("Unable to delete CommPortal contact with look-up key: ", lookupUri, " due to: ", e);
        }
        // This runs in its own try, so chat contacts are still deleted when the CommPortal
        // deletion above fails.
        try {
            // Delete the chat contacts associated with the CommPortal contact
            ContactDisplayUtils displayUtils = KoinJavaComponent.get(ContactDisplayUtils.class);
            for (String chatAddress : displayUtils.getChatAddresses(lookupUri)) {
                // The Handler binds the callback to the calling thread's Looper, so this must run
                // on a thread that has one.
                ResultReceiver receiver = new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        // The result code is used as an index into ChatConnectionResult's values.
                        ChatConnectionResult result = ChatConnectionResult.values()[resultCode];
                        if (!result.isSuccess()) {
                            sLog.w("Failed to delete chat address: ", chatAddress);
                        }
                    }
                };
                IMUtils.deleteContact(mContext, chatAddress, receiver);
            }
        } catch (Exception e) {
            sLog.w("Unable to delete chat contact with look-up key: ", lookupUri, " due to: ", e);
        }
    }

    public void updateContact(Long rawContactID, ArrayList<ContactData> contactDataList) {
        sLog.d("Updating contact");

        CPContact contact = CPContact.fromData(mContext, rawContactID, contactDataList);

        BatchOperation batchOperation = new BatchOperation(mContentResolver, "update contact");
        SipStore sipStore = SipStore.getInstance(mContext);
        // The CommPortal username here comes from SipStore, not from a caller argument.
        String cpUsername = sipStore.getCPUsername();
        CPContactSyncOperation contactSyncOperation = new CPContactSyncOperation(mContext, cpUsername);
        ContactManager contactManager = KoinJavaComponent.get(ContactManager.class);
        contactManager.updateContact(mContext, mContentResolver, contact, rawContactID, batchOperation, false, contactSyncOperation);
        batchOperation.execute();
    }

    private void addNewContact(CPContact contact, String commPortalUsername) {
        // Setup using commPortalUsername
        CPContactSyncOperation contactOperation = new CPContactSyncOperation(mContext, commPortalUsername);
        ContactManager contactManager = KoinJavaComponent.get(ContactManager.class);
        // The group must exist first because its ID is passed to addContact.
        String groupId = contactManager.ensureGroupExists(mContentResolver, contactOperation);

        // Add the contact to the database
        BatchOperation batch = new BatchOperation(mContentResolver, "add contact");
        contactManager.addContact(mContext, commPortalUsername, contact, groupId, batch, false);
        batch.execute();

        // Update the Merges with the new contact
        ContactMergeManager mergeManager = KoinJavaComponent.get(ContactMergeManager.class);
        Contact[] newContacts = {contact};
        // The merge manager is told about the new contact only after the batch has executed, with
        // an empty list as the first argument.
        mergeManager.onContactsUpdated(Collections.emptyList(), newContacts);

        // Update the CommPortal contact count
        int numberOfContacts = countCPContacts();
        // The count is read and then written back, so a stored 3 becomes 4.
        Constants.putInt(mContext, "com.cysadex.cp.Gamma.NumberCpContacts", numberOfContacts + 1);
    }

    public int countCPContacts() {
        sLog.d("countCPContacts");
        return Constants.getInt(mContext, "com.cysadex.cp.Gamma.NumberCpContacts", 0);
    }
}
