package com.cysadex.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.cysadex.common.ManagedCursor;
import com.cysadex.contacts.frontend.ContactsListData;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mirrors the server's BG contact list into BG_CONTACTS_URI, keyed by directory number, and
 * answers name and number lookups against it.
 */
public class LargeBGContactManager
{
  /**
   * Static, so stopAllActions stops a sync running in any instance. Each new sync clears it on
   * entry.
   */
  private static volatile boolean sExitNow = false;

  private static final Logger sLog = new Logger(LargeBGContactManager.class);

  public static void stopAllActions()
  {
    sExitNow = true;
  }

  /**
   * All inserts, updates and deletes are gathered first and applied as one batch at the end.
   */
  public synchronized void syncAccessionBGContacts(Context context, JSONArray bgContacts)
  {
    sLog.i("Started syncing BG contacts");
    // Clears any earlier stop request, so a stop issued before this call does not abort it.
    sExitNow = false;

    ContentResolver resolver = context.getContentResolver();

    // Prepare a list of contact updates to perform in a batch when finished.
    ArrayList<ContentProviderOperation> ops = new ArrayList<>();

    // Collect up all the existing BG contacts so we can determine if the server is telling us about
    // a new contact or updating an existing one.
    Map<String, ContentValues> existingContacts = getExistingBGContacts(resolver);
    // keySet is a live view of existingContacts, so the remove below also drops the map entry.
    // Only numbers the server did not send are left at the end.
    Set<String> oldTelNumbers = existingContacts.keySet();

    for (int i = 0; i < bgContacts.length(); i++)
    {
      try
      {
        // Returning here skips applyBatch, so none of the changes gathered so far are written.
        if (sExitNow)
        {
          sLog.i("Stop update loop due to exit request");
          return;
        }

        JSONObject bgContact = bgContacts.getJSONObject(i);
        // Missing fields do not throw. Only an entry that is not an object reaches the catch.
        String telNumber = bgContact.optString("DirectoryNumber");
        String name = bgContact.optString("Name");
        String dialingCode = bgContact.optString("IntercomDialingCode");

        ContentValues newValues = getContentValues(name, telNumber, dialingCode);

        if (!oldTelNumbers.contains(telNumber))
        {
          // This is not in the database so it must be a new contact. Prepare to add it.
          sLog.d("Inserting new BG contact " + telNumber);
          ops.add(ContentProviderOperation.newInsert(ContactsProvider.BG_CONTACTS_URI)
                                          .withValues(newValues)
                                          .build());
        }
        else if (!existingContacts.get(telNumber).equals(newValues))
        {
          // This is in the database but its name or dialing code has changed.  Prepare to update it.
          sLog.d("Updating existing BG contact " + telNumber);
          ops.add(ContentProviderOperation.newUpdate(ContactsProvider.BG_CONTACTS_URI)
                                          .withSelection("directory_number = ?", new String[]{ telNumber })
                                          .withValues(newValues)
                                          .build());
        }

        // Remove this number from the old list: whatever is left over is an entry that is expected
        // to be removed.
        oldTelNumbers.remove(telNumber);
      }
      catch (JSONException ex)
      {
        // A malformed entry is skipped. Its number, if already stored, stays in oldTelNumbers and
        // is deleted.
        sLog.e("Failed to parse JSONArray", bgContacts);
      }
    }

    // The numbers that weren't handled above are contacts that need deleting.
    for (String telNumber : oldTelNumbers)
    {
      sLog.d("Deleting old BG contact " + telNumber);
      ops.add(ContentProviderOperation.newDelete(ContactsProvider.BG_CONTACTS_URI)
                                      .withSelection("directory_number = ?", new String[]{ telNumber })
                                      .build());
    }


    // A failed batch is only logged and not retried.
    try
    {
      // Apply all the updates we've batched up.
      resolver.applyBatch("com.cysadex.cp.Gamma.contacts", ops);
    }
    catch (OperationApplicationException | RemoteException e)
    {
      sLog.e("Failed to apply batch operations ", e);
    }

    sLog.i("Finished syncing BG contacts");
  }

  /**
   * Build ContentValues for a contact given the various fields
   *
   * @param name        contact's name
   * @param telNumber   contact's directory number
   * @param dialingCode the contact's Intercom dialing code
   *
   * @return the ContentValues for this contact
   */
  private ContentValues getContentValues(String name, String telNumber, String dialingCode)
  {
    // Keys must match the columns read in getExistingBGContacts, or the equals check during sync
    // never matches.
    ContentValues values = new ContentValues(3);
    values.put("name", name);
    values.put("directory_number", telNumber);
    values.put("intercom_dialing_code", dialingCode);
    return values;
  }

  /**
   * Build a Map of telephone number to the values for the corresponding contact for all existing BG
   * contacts in the database.
   *
   * @param resolver the resolver for the database
   *
   * @return a Map of telephone number to the current ContentValues for that telephone number (could
   * be empty but will not be null)
   */
  @NonNull
  private Map<String, ContentValues> getExistingBGContacts(ContentResolver resolver)
  {
    Cursor cursor = ManagedCursor.query(resolver, ContactsProvider.BG_CONTACTS_URI,
                                        new String[] {
                                          "name",
                                          "directory_number",
                                          "intercom_dialing_code"
                                        });

    // A null cursor gives an empty map, never null.
    Map<String, ContentValues> rcvd = new HashMap<>(cursor == null ? 0 : cursor.getCount());
    if (cursor != null)
    {
      // On an empty cursor isAfterLast is already true, so the loop body never runs.
      cursor.moveToFirst();

      int nameIndex = cursor.getColumnIndex("name");
      int numberIndex = cursor.getColumnIndex("directory_number");
      int dialingCodeIndex = cursor.getColumnIndex("intercom_dialing_code");

      while (!cursor.isAfterLast())
      {
        String name = cursor.getString(nameIndex);
        String number = cursor.getString(numberIndex);
        // If the table holds the same number twice, the later row overwrites the earlier one.
        rcvd.put(number, getContentValues(name, number, cursor.getString(dialingCodeIndex)));

        cursor.moveToNext();
      }
      cursor.close();
    }

    return rcvd;
  }

  public void dumpAccessionContactsDatabase(final Context context)
  {
    // Runs on its own thread, keeping the query and logging off the caller's thread.
    new Thread(new Runnable() {
      @Override
      public void run()
      {
        sLog.i("********************* DUMP ACCESSION CONTACTS DATABASE BEGIN ********************");

        Cursor bgContacts = ManagedCursor.query(context.getContentResolver(),
                                                ContactsProvider.BG_CONTACTS_URI,
                                                null, null, null, null);
        sLog.i("Accession BGContactsTable (",
               (bgContacts == null) ? 0 : bgContacts.getCount(),
               ")");
        while (bgContacts != null && bgContacts.moveToNext())
        {
          long id = bgContacts.getLong(bgContacts.getColumnIndex("_id"));
          String givenName = bgContacts.getString(bgContacts.getColumnIndex("name"));
          String e164n = bgContacts.getString(bgContacts.getColumnIndex("directory_number"));
          String intercomNumber = bgContacts.getString(bgContacts.getColumnIndex("intercom_dialing_code"));
          sLog.i("    ID=", id,
                 " givenName=", givenName,
                 " e164n=", e164n,
                 " in=", intercomNumber);
        }
        CloseableUtils.safeClose(bgContacts);

        sLog.i("********************* DUMP ACCESSION CONTACTS DATABASE END **********************");
      }
    }).start();
  }

  /**
   * Returns the values of all BG contacts that fulfil the requested filter.
   *
   * @param filter The filter to be applied to the contact queries for name and number matches
   *
   * @return the ContactsListData of all the contacts that matched
   */
  public static ArrayList<ContactsListData> getContactsData(Context context,
                                                            String filter)
  {
    sLog.d("Getting large BG contacts data matching search string " + filter);

    ContentResolver resolver = context.getContentResolver();
    String selection = null;
    String[] selectionArgs = null;

    if (filter != null)
    {
      List<String> selectionArgsList = new ArrayList<>();

      // Construct a SQL query that matches a row if, for every whitespace-separated token the
      // user entered, either the name or the directory number contains that token.
      selection = "";
      // Example: "ann 44" gives two ANDed clauses with the arguments "%ann%", "%ann%", "%44%",
      // "%44%". Empty tokens from repeated spaces become "%%" and match every row.
      for (String singleFilter : filter.split("\\s"))
      {
        if (!selection.isEmpty())
        {
          selection += " AND ";
        }
        selection += "((name LIKE ? ) OR " +
                     "(directory_number LIKE ? ))";

        // Each token is bound twice, once for the name and once for the number.
        selectionArgsList.add("%" + singleFilter + "%");
        selectionArgsList.add("%" + singleFilter + "%");
      }
      selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);
    }

    Cursor cursor = ManagedCursor.query(resolver,
                                        ContactsProvider.BG_CONTACTS_URI,
                                        new String[] {
                                          "name",
                                          "directory_number"
                                        },
                                        selection, selectionArgs, "name ASC");

    ArrayList<ContactsListData> contacts = new ArrayList<>(cursor == null ? 0 : cursor.getCount());

    if (cursor != null)
    {
      int nameIndex = cursor.getColumnIndex("name");
      int numberIndex = cursor.getColumnIndex("directory_number");

      while (cursor.moveToNext())
      {
        // Only the name and a single raw number are filled in.
        ContactsListData contactData = new ContactsListData(cursor.getString(nameIndex));
        contactData.setRawNumbers(Collections.singletonList(cursor.getString(numberIndex)));
        contacts.add(contactData);
      }

      cursor.close();
    }
    sLog.d("Returning ", contacts.size(), " large BG contacts");

    return contacts;
  }

  /**
   * Returns the name of the BG contact with the given directory number, or null if there is not
   * exactly one match.
   */
  public static String findNameFromNationalNumber(Context context, @NonNull String e164Number)
  {
    sLog.d("Searching for large BG contacts matching number " + e164Number);
    ContentResolver resolver = context.getContentResolver();

    Cursor cursor = ManagedCursor.query(resolver, ContactsProvider.BG_CONTACTS_URI,
                                        new String[] {
                                          "name"
                                        },
                                        "directory_number = ?",
                                        new String[] {
                                          e164Number
                                        },
                                        null);
    String ret = null;

    if (cursor != null)
    {
      // Both no match and several matches return null. Only several matches is logged as an error.
      if (cursor.getCount() == 1)
      {
        if (cursor.moveToNext())
        {
          int nameIndex = cursor.getColumnIndex("name");
          ret = cursor.getString(nameIndex);
        }
      }
      else if (cursor.getCount() > 1)
      {
        sLog.e("Multiple BG contact matches for " + e164Number);
      }

      cursor.close();
    }

    // The number and name are hashed before logging.
    sLog.d("Matched number " + LogHasher.logHasher(e164Number) + " to contact name " +
           LogHasher.logHasher(ret));
    return ret;
  }
}
