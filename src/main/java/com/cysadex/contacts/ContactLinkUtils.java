/*
 * Separates a linked contact into its raw contacts, or links two contacts, by writing Android
 * aggregation exceptions for pairs of raw contacts. Both operations turn a lookup URI into a
 * contact ID, query the raw contact IDs behind it, add exceptions to one BatchOperation, and
 * remove the affected contacts from favourites. Any failure is caught and logged, so callers
 * receive no error.
 */
package com.cysadex.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.cysadex.common.ManagedCursor;
import com.cysadex.engine.BatchOperation;
import com.cysadex.favourites.interactor.RemoveContactFromFavouriteUseCase;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * Provides the functionality for the context menu operations of separating and linking contacts
 */
public class ContactLinkUtils {

    private final ContentResolver mContentResolver;
    private final ContactUtils mContactUtils;

    private static final Logger sLog = new Logger(ContactLinkUtils.class);
    private final RemoveContactFromFavouriteUseCase removeContactFromFavouriteUseCase;

    public ContactLinkUtils(Context context) {
        mContactUtils = KoinJavaComponent.get(ContactUtils.class);
        mContentResolver = context.getContentResolver();
        removeContactFromFavouriteUseCase = new RemoveContactFromFavouriteUseCase();
    }

    /**
     * Query for every raw contact ID whose CONTACT_ID equals the bound argument.
     */
    private interface SeparateContactQuery {
        Uri URI = ContactsContract.RawContacts.CONTENT_URI;
        String[] PROJECTION = {ContactsContract.RawContacts._ID};
        String SELECTION = ContactsContract.RawContacts.CONTACT_ID + " = ?";
    }

    /**
     * Gets the raw contacts that make up a contact
     *
     * @param contactId specifies the linked contact
     * @return a list of raw contact IDs
     */
    private List<Long> getRawContacts(Long contactId) {
        List<Long> rawIds = new ArrayList<>();
        String[] args = new String[]{String.valueOf(contactId)};
        // try-with-resources closes the cursor, and a null cursor gives an empty list.
        try (Cursor raws = ManagedCursor.query(mContentResolver,
                SeparateContactQuery.URI, SeparateContactQuery.PROJECTION, SeparateContactQuery.SELECTION, args, null)) {
            while (raws != null && raws.moveToNext()) {
                rawIds.add(raws.getLong(0));
            }
        }
        return rawIds;
    }

    public void unlinkContact(Uri lookupUri) {
        sLog.i("Separating contact with key: ", lookupUri);

        try {
            Long contactID = mContactUtils.contactIdFromLookUpUri(lookupUri);

            List<Long> rawContacts = getRawContacts(contactID);

            BatchOperation batchOperation = new BatchOperation(mContentResolver, "unlink contact");

            Iterator<Long> iter = rawContacts.iterator();
            while(iter.hasNext()) {
                Long rawContact = iter.next();
                // The current ID is removed before the inner loop, so each unordered pair gets
                // exactly one KEEP_SEPARATE exception and no ID is paired with itself. For IDs [1,
                // 2, 3] the pairs are (1,2), (1,3) and (2,3).
                iter.remove();
                Iterator<Long> iterInner = rawContacts.iterator();
                while(iterInner.hasNext()) {
                    Long rawContactKey = iterInner.next();
                    ContactMergeManager.setException(rawContact, rawContactKey, ContactsContract.AggregationExceptions.TYPE_KEEP_SEPARATE, batchOperation);
                    // Remove the separated contact from favourites
                    removeContactFromFavouriteUseCase.execute(lookupUri.toString()).subscribe();
                }
                // The batch gets a chance to run between outer IDs; the execute after the loop
                // sends whatever remains.
                batchOperation.maybeExecute();
            }

            batchOperation.execute();
        } catch (Exception e) {
            sLog.e("Unable to unlink contact with look-up key: ", lookupUri, " due to: ", e);
        }
    }

    public void linkContact(Uri firstLookupUri, Uri secondLookupUri) {
        sLog.i("Linking contacts with keys: ", firstLookupUri, " and ", secondLookupUri);

        try {
            Long firstContactID = mContactUtils.contactIdFromLookUpUri(firstLookupUri);
            Long secondContactID = mContactUtils.contactIdFromLookUpUri(secondLookupUri);

            List<Long> rawContactsFirst = getRawContacts(firstContactID);
            List<Long> rawContactsSecond = getRawContacts(secondContactID);

            BatchOperation batchOperation = new BatchOperation(mContentResolver, "link contact");

            // Every raw contact of the first contact is paired with every raw contact of the
            // second. For example, 2 and 3 raw contacts give 6 KEEP_TOGETHER exceptions.
            for (Long rawContactFirst : rawContactsFirst) {
                for (Long rawContactSecond : rawContactsSecond) {
                    ContactMergeManager.setException(rawContactFirst, rawContactSecond, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER, batchOperation);
                    // Both contacts are removed from favourites once per pair.
                    removeContactFromFavouriteUseCase.execute(firstLookupUri.toString()).subscribe();
                    removeContactFromFavouriteUseCase.execute(secondLookupUri.toString()).subscribe();
                }
                batchOperation.maybeExecute();
            }

            batchOperation.execute();
        } catch (Exception e) {
            sLog.e("Unable to unlink contact with keys: ", firstLookupUri, " and ", secondLookupUri, " due to: ", e);
        }
    }
}
