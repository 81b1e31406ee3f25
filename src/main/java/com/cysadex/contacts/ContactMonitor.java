/*
 * Watches the contacts provider's Contacts URI and the BG contacts URI through one shared
 * observer; on each change notification it sends a local broadcast and clears the chat lookup,
 * contact number and chat address caches. onCreate must supply the context before
 * registerContentObservers runs, and onDestroy unregisters the observer and clears that context.
 */
package com.cysadex.contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.engine.EngineContext;
import com.cysadex.log.Logger;

import org.koin.java.KoinJavaComponent;

/**
 * Watches for changes in the contacts, for example when a contact is added,
 * deleted or edited, so that it can broadcast the change and clear the
 * contact lookup caches.
 */
public class ContactMonitor {
  private static final Logger sLog = new Logger(ContactMonitor.class);

  private EngineContext mContext;
  private final ContactsContentObserver mObserver;
  private final Handler mHandler;
  private final ChatAddressUtils mChatAddressUtils;

  public ContactMonitor() {
    // The no-argument Handler binds to the looper of the constructing thread, so observer
    // callbacks are delivered on that thread.
    mHandler = new Handler();
    mObserver = new ContactsContentObserver();
    mChatAddressUtils = KoinJavaComponent.get(ChatAddressUtils.class);
  }

  public void onCreate(EngineContext context) {
    mContext = context;
  }

  public void registerContentObservers() {
    sLog.i("registerContentObservers");
    ContentResolver cr = mContext.getContentResolver();
    cr.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);
    cr.registerContentObserver(ContactsProvider.BG_CONTACTS_URI, true, mObserver);
  }

  /**
   * After this, registering again needs another onCreate, because the context is cleared.
   */
  public void onDestroy() {
    ContentResolver cr = mContext.getContentResolver();
    cr.unregisterContentObserver(mObserver);
    mContext = null;
  }

  private void sendBroadcast() {
    Intent intent = new Intent("com.cysadex.cp.Gamma.CONTACTS_CHANGED");
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }

  class ContactsContentObserver extends ContentObserver {
    public ContactsContentObserver() {
      super(mHandler);
    }

    @Override
    public void onChange(boolean selfChange) {
      // The single-argument callback is routed here with a null uri, so both callback forms do the
      // same work.
      onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
      sLog.d("Contact change notification: ", uri);
      super.onChange(selfChange);
      sendBroadcast();
      ChatLookupUtils.clearCaches();
      ContactNumberUtils.clearCaches();
      mChatAddressUtils.clearCaches();
    }
  }
}
