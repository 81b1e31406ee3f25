package com.cysadex.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.RawContacts;

import com.cysadex.common.Constants;
import com.cysadex.common.ManagedCursor;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.ContactNotEditableException;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import java.util.HashMap;

import org.koin.java.KoinJavaComponent;

public class RawContactUtils {

  private static final Logger sLog = new Logger(RawContactUtils.class);

  /**
   * Shared by all instances: raw contact ID to SYNC1 tag. A null value means a CommPortal contact
   * and "OTHER" means another account type, so a lookup must use containsKey, not a null check on
   * get.
   */
  private static final HashMap<Long, String> sSyncRawContactsMap =
      new HashMap<Long, String>();

  private interface RawContactQuery {

    Uri URI = RawContacts.CONTENT_URI;
    String[] PROJECTION = new String[]{RawContacts._ID};
  }

  /**
   * CommPortal raw contacts are the ones under this app's account type whose SYNC1 is empty.
   */
  private interface CommPortalContactQuery extends RawContactQuery {

    String SELECTION = RawContacts.CONTACT_ID + " = ?" +
                       " AND " + RawContacts.ACCOUNT_NAME + " = ?" +
                       " AND " + RawContacts.ACCOUNT_TYPE + " = ?" +
                       " AND " + RawContacts.SYNC1 + " is NULL";
  }

  /**
   * Chat and Business Group raw contacts share the account type and are told apart only by the tag
   * in SYNC1.
   */
  private interface GeneralRawContactQuery extends RawContactQuery {

    String SELECTION = RawContacts.CONTACT_ID + " = ?" +
                       " AND " + RawContacts.ACCOUNT_NAME + " = ?" +
                       " AND " + RawContacts.ACCOUNT_TYPE + " = ?" +
                       " AND " + RawContacts.SYNC1 + " = ?";
  }

  private final ContentResolver mContentResolver;
  private final ContactUtils mContactUtils = KoinJavaComponent.get(ContactUtils.class);

  public RawContactUtils(Context context) {
    mContentResolver = context.getContentResolver();
  }

  /**
   * Get the CommPortal specific rawcontactid from the lookupuri and account
   * name.
   *
   * @param lookupUri the URI from the intent
   * @param accountName string representation of the account name
   *
   * @throws ContactNotEditableException
   */
  public Long getCommPortalContactRawId(Uri lookupUri, String accountName)
      throws ContactNotEditableException
  {
    sLog.d("getCommPortalContactRawId for ", lookupUri, " and ", accountName);
    Long contactId = mContactUtils.contactIdFromLookUpUri(lookupUri);
    return getCommPortalContactRawId(contactId, accountName);
  }

  /**
   * Get the CommPortal specific rawcontactid from the URI and account name.
   * This version also does a DB lookup to determine that the contact ID exists,
   * throwing an exception if that's not the case.
   *
   * @param lookupUri the URI from the intent
   * @param accountName string representation of the account name
   *
   * @throws ContactNotEditableException
   * @throws ContactNotFoundException
   */
  public Long getCommPortalContactRawIdUsingDatabase(Uri lookupUri, String accountName)
      throws ContactNotEditableException, ContactNotFoundException
  {
    sLog.d("getCommPortalContactRawId for ", lookupUri, " and ", accountName);
    // This can throw ContactNotFoundException before any raw contact query runs.
    Long contactId = mContactUtils.contactIdFromLookUpUriAndCheckExists(lookupUri);
    return getCommPortalContactRawId(contactId, accountName);
  }

  /**
   * Get the CommPortal specific rawcontactid from the contact ID and account
   * name.
   *
   * @param contactId long representation of the contact ID
   * @param accountName string representation of the account name
   *
   * @throws ContactNotEditableException
   */
  private Long getCommPortalContactRawId(long contactId, String accountName)
      throws ContactNotEditableException
  {
    String[] selectionArgs = new String[]{String.valueOf(contactId), accountName, Constants.ACCOUNT_TYPE};

    // The null tag cached for the result is the value isAccessionSyncRawContact treats as
    // CommPortal.
    return getAccessionRawContactId(CommPortalContactQuery.SELECTION, selectionArgs, null);
  }

  /**
   * Get the chat specific rawcontactid from the lookupuri and account
   * name.
   *
   * @param lookupUri the URI from the intent
   * @param accountName string representation of the account name
   *
   * @throws ContactNotEditableException
   */
  public Long getChatContactRawId(Uri lookupUri, String accountName)
      throws ContactNotEditableException
  {
    sLog.d("getChatContactRawId for ", lookupUri, " and ", accountName);
    Long contactId = mContactUtils.contactIdFromLookUpUri(lookupUri);
    // The same tag both filters on SYNC1 and is cached against the raw ID that is found.
    String typeTag = "IMContact";
    String[] selectionArgs = new String[]{String.valueOf(contactId), accountName, Constants.ACCOUNT_TYPE,
                                          typeTag
    };
    return getAccessionRawContactId(GeneralRawContactQuery.SELECTION, selectionArgs, typeTag);
  }

  /**
   * Get the Business Group specific rawcontactid from the lookupuri and account
   * name.
   *
   * @param lookupUri the URI from the intent
   * @param accountName string representation of the account name
   *
   * @throws ContactNotEditableException
   */
  public Long getBusinessGroupContactRawId(Uri lookupUri, String accountName)
      throws ContactNotEditableException
  {
    sLog.d("getBusinessGroupContactRawId for ", lookupUri, " and ", accountName);
    Long contactId = mContactUtils.contactIdFromLookUpUri(lookupUri);
    String typeTag = "BGLine";
    String[] selectionArgs = new String[]{String.valueOf(contactId), accountName, Constants.ACCOUNT_TYPE,
                                          typeTag
    };
    return getAccessionRawContactId(GeneralRawContactQuery.SELECTION, selectionArgs, typeTag);
  }

  /**
   * Determine whether a raw contact is a CommPortal contact
   *
   * @param rawId the rawId of the contact
   *
   * @throws ContactNotFoundException
   */
  boolean isCommPortalRawContact(Long rawId) throws ContactNotFoundException {
    return isAccessionSyncRawContact(rawId, null);
  }

  /**
   * Determine whether a raw contact is a Business Group contact
   *
   * @param rawId the rawId of the contact
   *
   * @throws ContactNotFoundException
   */
  public boolean isBusinessGroupRawContact(Long rawId) throws ContactNotFoundException {
    return isAccessionSyncRawContact(rawId, "BGLine");
  }

  private boolean isAccessionSyncRawContact(Long rawId, String accessionTag)
      throws ContactNotFoundException
  {
    String syncType;

    // A cached null is a real answer (CommPortal), so presence is tested separately from the
    // value.
    if (sSyncRawContactsMap.containsKey(rawId)) {
      sLog.d("Getting stored info on whether raw contact is CommPortal");
      syncType = sSyncRawContactsMap.get(rawId);
    } else {

      String[] projection = new String[]{RawContacts.ACCOUNT_TYPE, RawContacts.SYNC1};
      Uri contactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId);
      Cursor cursor = null;

      try (Cursor managed = ManagedCursor.query(mContentResolver, contactUri, projection)) {
        cursor = managed;
        if ((cursor != null) && cursor.moveToFirst()) {
          String account = cursor.getString(0);
          if (Constants.ACCOUNT_TYPE.equals(account)) {
            // An empty SYNC1 maps to null, the same value a CommPortal lookup caches.
            syncType = cursor.isNull(1) ? null : cursor.getString(1);
          } else {
            // This value never equals a null tag or "BGLine", so raw contacts from other accounts
            // answer false to both checks.
            syncType = "OTHER";
          }
          // Only found rows are cached. A missing raw contact throws every time and is queried
          // again on the next call.
          sSyncRawContactsMap.put(rawId, syncType);
        } else {
          throw new ContactNotFoundException();
        }
      }
    }

    // A null tag matches only a null sync type. A non-null tag needs an exact match.
    return ((accessionTag == null && syncType == null) ||
            (accessionTag != null && accessionTag.equals(syncType)));
  }

  private Long getAccessionRawContactId(String selectionString, String[] args, String accessionTag)
      throws ContactNotEditableException
  {
    Cursor cursor = null;
    // The URI and projection come from the base RawContactQuery, so they fit either selection
    // passed in.
    try (Cursor managedCursor = ManagedCursor.query(mContentResolver,
                                                    CommPortalContactQuery.URI,
                                                    CommPortalContactQuery.PROJECTION,
                                                    selectionString,
                                                    args,
                                                    null)
    ) {

      cursor = managedCursor;
      // If several raw contacts match, the first row the provider returns is used.
      if ((cursor != null) && cursor.moveToFirst()) {
        Long rawId = Long.valueOf(cursor.getString(0));
        // Caching the tag here lets later isAccessionSyncRawContact calls for this ID skip the
        // query.
        sSyncRawContactsMap.put(rawId, accessionTag);
        return rawId;
      } else {
        throw new ContactNotEditableException();
      }
    }
  }

  /**
   * Determine whether a contact has one or more CommPortal accounts
   *
   * @param lookupUri the lookup Uri for the contact
   *
   * @throws ContactNotFoundException
   */
  public boolean isCommPortalContact(Uri lookupUri) throws ContactNotFoundException {
    Long contactId = mContactUtils.contactIdFromLookUpUriAndCheckExists(lookupUri);
    return isCommPortalContact(contactId);
  }

  /**
   * True if any raw contact of this contact has the app's account type, whatever its account name
   * or SYNC1. Query errors are logged and give false.
   */
  public boolean isCommPortalContact(Long contactId) {
    boolean accountsExist = false;
    String[] projection = new String[]{RawContacts._ID};
    String selection = RawContacts.CONTACT_ID + " = ?" +
                       " AND " + RawContacts.ACCOUNT_TYPE + " = ?";

    // The ID is turned into a string outside the try, so a failure here is not caught by the
    // handler below.
    String[] args = new String[]{contactId.toString(), Constants.ACCOUNT_TYPE};

    Cursor cursor = null;

    try (Cursor managedCursor = ManagedCursor.query(mContentResolver,
                                                    RawContacts.CONTENT_URI,
                                                    projection,
                                                    selection,
                                                    args,
                                                    null)) {

      cursor = managedCursor;

      if ((cursor != null) && cursor.moveToFirst()) {
        accountsExist = true;
      }
    } catch (Exception ex) {
      sLog.e("Unable to retrieve contact information from the contacts database ", ex);
    }

    return accountsExist;
  }
}
