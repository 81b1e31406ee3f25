package com.cysadex.im;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.cysadex.call.SipStore;
import com.cysadex.common.ManagedCursor;
import com.cysadex.contacts.Contact;
import com.cysadex.contacts.ContactManager;
import com.cysadex.contacts.ContactsDataQuery;
import com.cysadex.contacts.IMContact;
import com.cysadex.contacts.IMContactSyncOperation;
import com.cysadex.engine.BatchOperation;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.koin.java.KoinJavaComponent;

/**
 * Class encapsulating the logic for search, edit, and deletion of
 * IM-only contacts.
 */
public class IMContactManager
{
  private static final Logger sLog = new Logger(IMContactManager.class);
  private String mMailboxNumber;
  private final Object mMailboxNumberLock = new Object();
  private final Context mContext;
  private final ContentResolver mContentResolver;
  private Handler mHandler;
  private boolean mPendingSyncOperation;
  private final Object mAvatarOperationsLock = new Object();
  private ArrayList<AvatarOperation> mAvatarOperations = new ArrayList<>();
  private final Object mPendingSyncLock = new Object();

  public IMContactManager(Context ctx)
  {
    mContext = ctx;
    mContentResolver = mContext.getContentResolver();
    mHandler = null;
    // Contact operations are performed on a separate thread with its own
    // looper
    new Thread("IMContactManager") {
      public void run() {
        Looper.prepare();
        synchronized (IMContactManager.this) {
          mHandler = new Handler();
          IMContactManager.this.notifyAll();
        }
        Looper.loop();
      }
    }.start();

    synchronized (this) {
      // The loop re-checks after every wake-up, and interrupts are ignored, so the constructor
      // cannot return before the handler exists.
      while (mHandler == null) {
        try {
          wait();
        } catch (InterruptedException e) {
          // keep looping
        }
      }
    }
  }

  public String getMailboxNumber()
  {
    // Read the mailbox number from the SipStore once and cache it.
    synchronized (mMailboxNumberLock) {
      // A null result is not cached and is retried on the next call. A non-null value is kept for
      // the life of this object.
      if (mMailboxNumber == null) {
        mMailboxNumber = SipStore.getInstance(mContext).getCPUsername();
      }
      return mMailboxNumber;
    }
  }

  /**
   * Look up an IM-only contact in the Android contacts database by chat
   * address.
   */
  private IMContact getIMContact(String chatAddress)
  {
    IMContact contact = null;
    ContactManager contactManager = KoinJavaComponent.get(ContactManager.class);
    long rawContactID = contactManager.lookupRawContact(mContentResolver, chatAddress);

    // Construct the IMContact from the retrieved cursor
    if (rawContactID != 0)
    {
      Uri pickUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactID);
      Uri dataUri = Uri.withAppendedPath(pickUri, ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);

      // try-with-resources closes the cursor even if the IMContact constructor throws.
      try (Cursor cursor = ManagedCursor.query(
              mContentResolver, dataUri, ContactsDataQuery.PROJECTION)) {
        contact = new IMContact(rawContactID, chatAddress, cursor);
      }
    }
    return contact;
  }

  /**
   * Reconcile the Android address book with the data that we were notified as having
   * changed.
   */
  public void onChange(final Roster roster)
  {
    final boolean wasNoPendingSyncOperation;
    synchronized (mPendingSyncLock) {
      // Only the call that finds no pending sync posts a task. Later calls just set the flag, and
      // the running task's loop picks that up.
      wasNoPendingSyncOperation = !mPendingSyncOperation;
      mPendingSyncOperation = true;
    }

    Handler handler = mHandler;
    if (handler == null) {
      sLog.w("onChange called with no handler");
    } else if (wasNoPendingSyncOperation) {
      // Kick off a single request to synchronise all the contacts
      // later on.  Repeated requests shortly after this will not do anything
      // as the sync will already be scheduled.
      handler.post(() -> {
        String mailboxNumber;
        synchronized (mPendingSyncLock) {
          // This takes mMailboxNumberLock while holding mPendingSyncLock, so these two locks are
          // always taken in that order.
          mailboxNumber = getMailboxNumber();

          if (mailboxNumber == null) {
            // Cancel the operation, we don't have a mailbox number
            mPendingSyncOperation = false;
          }
        }

        if (mailboxNumber != null) {
          ArrayList<IMContact> imContacts = new ArrayList<>();

          boolean pendingSync = true;
          boolean anyPendingSyncSeen = false;

          // Loop until we find the pendingSync flag is false
          while (pendingSync) {
            synchronized (mPendingSyncLock) {
              anyPendingSyncSeen |= mPendingSyncOperation;
              mPendingSyncOperation = false;
            }

            if (anyPendingSyncSeen) {
              // Rebuild the list of contacts from the current roster entries.
              imContacts.clear();

              Collection<RosterEntry> chatRosterEntries = roster.getEntries();

              for (RosterEntry rosterEntry : chatRosterEntries) {
                // Group chat rooms in the roster are not written to the address book.
                if (!GroupChatManager.isGroupChatRoomId(rosterEntry.getUser())) {
                  imContacts.add(new
                                 IMContact(rosterEntry.getName(),
                                           rosterEntry.getUser()));
                }
              }
            }

            synchronized (mPendingSyncLock) {
              pendingSync = mPendingSyncOperation;
            }
          }

          // The flag is already clear here, so an onChange arriving during syncContacts posts a
          // new task.
          if (anyPendingSyncSeen) {
            Contact[] contactArray = imContacts.toArray(new IMContact[imContacts.size()]);
            IMContactSyncOperation operation = new IMContactSyncOperation(mContext, contactArray, mailboxNumber);
            KoinJavaComponent.get(ContactManager.class).syncContacts(mContext, operation);
          }
        }
      });
    }
  }

  private static class AvatarOperation
  {
    final String jid;
    final byte[] avatar;

    AvatarOperation(String jid, byte[] avatar)
    {
      this.jid = jid;
      this.avatar = avatar;
    }
  }

  /**
   * Save the given avatar into the phone's address book.
   */
  public void onReceiveAvatar(final String jid, final byte[] newAvatar)
  {
    Handler handler = mHandler;
    if (handler != null) {
      AvatarOperation avatarOperation = new AvatarOperation(jid, newAvatar);
      synchronized (mAvatarOperationsLock) {
        mAvatarOperations.add(avatarOperation);
        // A size of 1 means the list was empty, so only the first avatar posts a task. Later
        // avatars join that batch until the task swaps the list out.
        final boolean wasNoPendingAvatarOperation = mAvatarOperations.size() == 1;
        if (wasNoPendingAvatarOperation) {
          handler.post(() -> {
            String mailboxNumber = getMailboxNumber();
            if (mailboxNumber != null) {
              ArrayList<AvatarOperation> avatarOperations;
              synchronized (mAvatarOperationsLock) {
                avatarOperations = mAvatarOperations;
                mAvatarOperations = new ArrayList<>();
              }

              if (avatarOperations.size() > 0) {
                // Batch the avatar updates.
                final IMContactSyncOperation operation =
                  new IMContactSyncOperation(mContext, null, mailboxNumber);
                ContactManager contactManager = KoinJavaComponent.get(ContactManager.class);
                // maybeExecute may flush part of the batch inside the loop; execute() afterwards
                // sends whatever is left.
                BatchOperation batchOperation =
                  new BatchOperation(mContentResolver, "update avatar", 50);

                for (AvatarOperation pendingOperation : avatarOperations) {
                  IMContact imContact = getIMContact(pendingOperation.jid);
                  if (imContact != null) {
                    sLog.d("Update IM avatar for: ", imContact);
                    imContact.setAvatar(pendingOperation.avatar);
                    contactManager.updateContact(mContext,
                                         mContentResolver,
                                         imContact,
                                         imContact.getRawContactID(),
                                         batchOperation,
                                         true,
                                         operation);
                  } else {
                    // Avatars for jids with no IM contact in the address book are dropped.
                    sLog.e("Received avatar for unknown contact: ",
                           pendingOperation.jid);
                  }

                  batchOperation.maybeExecute();
                }

                batchOperation.execute();
              }
            } else {
              // Cancel the pending avatars, we don't have a mailbox number
              synchronized (mAvatarOperationsLock) {
                mAvatarOperations.clear();
              }
            }
          });
        }
      }
    } else {
      sLog.w("onReceiveAvatar called with no handler");
    }
  }

  /**
   * Remove all IM-only contacts from the Android address book, and delete
   * the group that they belong to.
   */
  public void deleteAll()
  {
    Handler handler = mHandler;
    if (handler != null) {
      handler.post(() -> {
        String mailboxNumber = getMailboxNumber();

        if (mailboxNumber != null) {
          // Remove all of the contacts we know about from the address book
          IMContactSyncOperation operation =
            new IMContactSyncOperation(mContext, new Contact[0], mailboxNumber);
          ContactManager contactManager = KoinJavaComponent.get(ContactManager.class);
          sLog.i("Removing all IM contacts");
          contactManager.syncContacts(mContext, operation);
          sLog.i("Deleting IM contact group");
          // The group is deleted only after its contacts have been removed.
          contactManager.deleteGroup(mContentResolver, operation);
        }
      });
    } else {
      sLog.w("deleteAll called with no handler");
    }
  }

  /**
   * Clean up the resources in use by the IMContactManager
   */
  public void onDestroy()
  {
    Handler handler = mHandler;
    if (handler != null) {
      // quit() runs on the contact thread after tasks already queued. Clearing mHandler makes
      // later calls log a warning instead of posting.
      handler.post(() -> Looper.myLooper().quit());
      mHandler = null;
    } else {
      sLog.w("onDestroy called with no handler");
    }
  }
}
