package com.cysadex.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.engine.WorkRequestManager;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

/**
 * CPContactSyncOperation is responsible for uploading device contacts to CommPortal.
 */
public class CPContactSyncOperation extends ContactSyncOperation
{
  private static final Logger sLog = new Logger(CPContactSyncOperation.class);

  private static final String ALL_CONTACTS = "allcontacts";
  private final Context mContext;
  private final EngineContextInterface mEngineContext;
  private final ContentValues mMailboxData;
  private final ContactCorrelator mContactCorrelator;
  private final long mMailboxId;

  /**
   * Constructor.
   */
  public CPContactSyncOperation(EngineContextInterface engineContext, Contact[] fullContacts, long mailboxId, String readStatus) throws AccountException
  {
    super(R.string.contacts,
          ALL_CONTACTS,
          true,
          fullContacts,
          readStatus);

    mEngineContext = engineContext;
    // The engine context is also used as the plain Context.
    mContext = mEngineContext;
    mMailboxId = mailboxId;
    mMailboxData = mEngineContext.getDb().getMailboxDataContentValues(mMailboxId);
    // Assumes a work request manager exists for this mailbox; the correlator comes from it.
    WorkRequestManager requestManager = mEngineContext.getMailboxManager().findWorkRequestManager(mailboxId);
    sLog.d("Have work request manager");
    mContactCorrelator = requestManager.getContactCorrelator();
  }

  /**
   * Constructor - we override almost all of the fields as there is
   * nothing we can do without a proper EngineContext and MailboxId.
   * 
   * @param context      - our application context
   * @param readStatus   - the value of the Contacts HTTP Read Status field
   *                       (CP only)
   */
  public CPContactSyncOperation(Context context, String readStatus)
  {
    // Leaves the mailbox data, correlator and engine context null and the mailbox id at -1.
    // isServerFull, getPendingContact, completePendingContact and updateServer need the other
    // constructor.
    super(R.string.contacts,
          ALL_CONTACTS,
          true,
          readStatus);

    mContext = context;
    mEngineContext = null;
    mMailboxId = -1;
    mMailboxData = null;
    mContactCorrelator = null;
  }

  public Context getContext()
  {
    return mContext;
  }

  public boolean isServerFull()
  {
    sLog.d("see if server is full");

   	// The limit comes from the mailbox's "cos_max_num_contacts" value.
   	// A missing or non-integer value takes the 1000 default, as ContactsHelper does.
   	Integer maxContacts = mMailboxData.getAsInteger("cos_max_num_contacts");
   	if (maxContacts == null)
   	{
   	  maxContacts = 1000;
   	}

    // Reaching the limit counts as full, e.g. 500 contacts with a limit of 500.
    if (mContacts.length >= maxContacts)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Locate a pending contact object that matches the specified contact.
   * This object contains the details that were added to the server for the a contact,
   * and can be used to correctly fill in the sourceid for the local contact.
   * @param contact Original local contact.
   * @return Corresponding contact that contains the contact data as uploaded to the server.
   */
  Contact getPendingContact(Contact contact)
  {
    return mContactCorrelator.findMatchingContact(contact);
  }

  /**
   * We've updated the sourceid on the local contact, so remove
   * the details of any corresponding pending contact that is being held.
   */
  void completePendingContact(Contact contact)
  {
    mContactCorrelator.removeContact(contact);
  }

  void updateServer()
  {
    mEngineContext.getMailboxManager().kick(mMailboxId, 3072);
  }

  void deletedLocalContact()
  {
    // Record that a local contact has been deleted
    SharedPreferences prefs = mContext.getSharedPreferences("com.cysadex.cp.Gamma.ContactDeleted",
                                                            Context.MODE_PRIVATE);
    // The same string names both the preferences file and the key. apply() writes asynchronously.
    prefs.edit().putBoolean("com.cysadex.cp.Gamma.ContactDeleted", true).apply();
  }

  Contact createContact(Long rawContactId, String uid, Cursor data)
  {
    // The cursor must follow ContactsDataQuery.PROJECTION.
    return new CPContact(rawContactId, uid, data);
  }

  @Override
  String getSelection()
  {
    // Picks rows whose sync1 column is null. CPContact.getSync1 always returns null.
    return "sync1 is null";
  }

  @Override
  String[] getSelectionArgs()
  {
    // Null because the selection has no "?" placeholders.
    return null;
  }
}
