package com.cysadex.engine;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.cysadex.contacts.CPContact;
import com.cysadex.contacts.ContactCorrelator;
import com.cysadex.contacts.ContactOperations;
import com.cysadex.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;

/**
 * This work item sends changes to the contacts account's contacts to the server
 * and clears their dirty flags.
 */
@SuppressLint("UseSparseArrays")
final class SendContactsToServerWorkItem extends WorkItem {

    /** The contacts, keyed by raw contact ID, that were sent to the server
     * the last time this work item ran.  A dirty contact that is identical to
     * the one sent last time is causing the sync adapter to spin. */
    private HashMap<Long, CPContact> mPreviousChangedContacts = new HashMap<>();

    SendContactsToServerWorkItem(MailboxSyncThread mailboxSyncThread,
                                 EngineContext context,
                                 long accountId,
                                 String number,
                                 String sessionId,
                                 long priority,
                                 long inhibitionTimeMS) {
        super(context,
                accountId,
                number,
                sessionId,
                priority,
                inhibitionTimeMS,
                mailboxSyncThread,
                mailboxSyncThread.mWorkRequestManager);
    }

    @Override
    EnumSet<WorkItemCategories> getWorkItemCategories() {
        return EnumSet.of(WorkItemCategories.CONTACTS);
    }

    /**
     * Sends the dirty contacts of this mailbox to the server and clears their dirty flags.
     * Contacts re-sent unchanged since the previous run are deleted from the device.
     */
    @Override
    long doWork() throws IOException, VVMException {
        mMailboxSyncThread.mLog.i("SendContactsToServerWorkItem.doWork");
        // A null or empty cursor ends the run without replacing mPreviousChangedContacts, so the
        // record of the last send is kept.
        try (Cursor cursor = mContext.getContactsInterface().
                getAllDirtyAccountContacts(mMailboxSyncThread.mMailboxNumber))
        {
            // Extract contacts from cursor.
            if (cursor != null && cursor.moveToFirst()) {
                mMailboxSyncThread.mLog.d("convert cursor");
                int numContacts = cursor.getCount();
                // All rows are read into contacts before any raw contact is deleted or has its
                // dirty flag cleared below.
                CPContact[] contacts = new CPContact[numContacts];
                for (int i=0; i<numContacts; i++) {
                    mMailboxSyncThread.mLog.d("add contact");
                    contacts[i] = new CPContact(mMailboxSyncThread.mContext, cursor);
                    cursor.moveToNext();
                }

                ArrayList<SISendContacts> lstSIChanged = new ArrayList<>();
                ArrayList<CPContact> contactsToDelete = new ArrayList<>();
                ContactCorrelator contactCorrelator = mMailboxSyncThread.mWorkRequestManager.getContactCorrelator();
                for (CPContact contact : contacts) {
                    mMailboxSyncThread.mLog.d("process contact " + contact.getUID());
                    Long rawContactId = contact.getRawContactID();
                    // Only contacts sent in the immediately previous run are compared. A contact
                    // edited since then differs and is sent again.
                    CPContact previousContact = mPreviousChangedContacts.get(rawContactId);

                    if (previousContact != null && previousContact.equals(contact))
                    {
                        // This contact is identical to the one sent last time, so it is
                        // making the sync adapter spin: delete it from the device.
                        mMailboxSyncThread.mLog.e("contact is causing a spin, delete: "
                                                          + contact.toFullString());

                        ContentResolver contentResolver =
                                mMailboxSyncThread.mContext.getContentResolver();
                        BatchOperation batchOperation =
                                new BatchOperation(contentResolver, "spin contact");
                        
                        // Deleting as the sync adapter removes the raw contact outright instead of
                        // marking it deleted and dirty. The contact is not added to
                        // contactsNowChanged, so it is forgotten after this run.
                        ContentProviderOperation.Builder builder = 
                                ContentProviderOperation.newDelete(
                                        ContactOperations.addCallerIsSyncAdapterParameter(
                                                ContentUris.withAppendedId(
                                                        ContactsContract.RawContacts.CONTENT_URI,
                                                        contact.getRawContactID()), 
                                                true)).withYieldAllowed(true);
                        batchOperation.add(builder.build());
                        batchOperation.execute();
                    }
                    else
                    {
                        mMailboxSyncThread.mLog.d("contact data novel: send to server");
                        if (!contact.isDeleted()) {
                            mMailboxSyncThread.mLog.d("create update SI");
                            SISendChangedContact changedContactSI = new SISendChangedContact(contact);
                            // A new contact (empty UID) is sent only if the correlator accepts it.
                            // A rejected one is not sent and keeps its dirty flag.
                            boolean shouldTryAddContactToSI = true;

                            // This contact is new so we only send it if there is no existing
                            // identical contact.
                            if (Strings.isEmpty(contact.getUID())) {
                                mMailboxSyncThread.mLog.d("check not duplicating new contact");
                                shouldTryAddContactToSI = contactCorrelator.tryAddNewContact(contact);
                            }

                            if (shouldTryAddContactToSI) {
                                mMailboxSyncThread.mLog.d("send contact to server: "
                                                                  + contact.getRawContactID());
                                lstSIChanged.add(changedContactSI);
                            }
                        }
                        else {
                            // A deleted contact with an empty UID is never sent, so its dirty flag
                            // is never cleared here.
                            mMailboxSyncThread.mLog.d("contact to delete");
                            // A contact with an empty UID has never been sent to the server,
                            // so there is nothing to delete there.
                            if (!Strings.isEmpty(contact.getUID())) {
                                mMailboxSyncThread.mLog.d("send (del) data: " + contact);
                                contactsToDelete.add(contact);
                            }
                        }
                    }
                }
                
                // If we have any contacts to delete, send them in a single SI.
                if (!contactsToDelete.isEmpty()) {
                    mMailboxSyncThread.mLog.d("send the non-empty delete SI");
                    // All deletes go in one SI, added after the update SIs, so they are posted
                    // last.
                    lstSIChanged.add(new SISendDeletedContacts(contactsToDelete));
                }

                // Loop through all the SI objects to send and send them
                HashMap<Long, CPContact> contactsNowChanged = new HashMap<>();
                // Each SI is posted separately. Session expiry skips only that SI and the rest are
                // still tried. Any other exception ends doWork and keeps the old
                // mPreviousChangedContacts.
                for (SISendContacts siToSend : lstSIChanged) {
                    try {
                        mMailboxSyncThread.mLog.d("post SI: " + siToSend.getName());
                        mMailboxSyncThread.mSession.postServiceIndication(siToSend, mMailboxSyncThread.mHttpClient, "data.js");

                        // Remember the contacts sent, so that spinning contacts can be
                        // spotted next time, and clear their dirty flags.
                        for (CPContact contactSent : siToSend.getContacts()) {
                            mMailboxSyncThread.mLog.d("remember modified contact: "
                                                              + contactSent.getRawContactID());
                            // Keyed by raw contact ID; a later SI holding the same contact
                            // overwrites the earlier entry.
                            contactsNowChanged.put(contactSent.getRawContactID(), contactSent);
                            removeDirtyFlag(mMailboxSyncThread.mContext, contactSent);
                        }
                    }
                    catch (VVMSessionExpiredException aExpiredException) {
                        mMailboxSyncThread.mLog.w("Possible session expiry detected while "
                                                          + "updating contacts");
                        // The contacts in the failed SI are not remembered and stay dirty.
                    }
                }

                // Replaced wholesale, so next run compares only against contacts actually posted
                // in this run.
                mPreviousChangedContacts = contactsNowChanged;
            }
        }

        // Don't actually spawn another work item
        return 0L;
    }

    /**
     * Sets the dirty flag of the contact's raw contact to 0, as the sync adapter.
     * @param contact The contact to remove the dirty flag for.
     */
    private void removeDirtyFlag(Context context, CPContact contact) {
        ArrayList<ContentProviderOperation> operationList =
                new ArrayList<>();

        String[] selectionParams = new String[1];
        selectionParams[0] = String.valueOf(contact.getRawContactID());

        // Matches the raw contact by _ID. Updating as the sync adapter means clearing DIRTY does
        // not set it again.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(
                ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(
                        ContactsContract.CALLER_IS_SYNCADAPTER, String.valueOf(true)).build()
        ).withValue(ContactsContract.RawContacts.DIRTY, 0).withSelection(ContactsContract.RawContacts._ID + " = ?",
                selectionParams);

        operationList.add(builder.build());

        // Apply the operations
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
