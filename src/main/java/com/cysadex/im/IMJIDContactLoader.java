/*
 * Looks up the contact entry for one JID through the IM system on a background thread and caches
 * the delivered entry, so a later start redelivers it without another lookup.
 */
package com.cysadex.im;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

public class IMJIDContactLoader extends AsyncTaskLoader<SimpleContactEntry> {

  private final IMSystem mIMSystem;
  private final String mJid;
  private SimpleContactEntry mContactEntry;

  public IMJIDContactLoader(Context context, String jid) {
    super(context);
    mJid = jid;
    mIMSystem = IMSystemHolder.getIMSystem(context);
  }

  public String getJid() {
    return mJid;
  }

  @Override
  public SimpleContactEntry loadInBackground() {
    return mIMSystem.jidToContactDisplayName(mJid);
  }

  @Override
  public void deliverResult(final SimpleContactEntry contactEntry) {
    mContactEntry = contactEntry;
    super.deliverResult(contactEntry);
  }

  @Override
  protected void onStartLoading() {
    // Only a non-null entry counts as cached; after a null result, every start runs the lookup
    // again.
    if (mContactEntry != null) {
      deliverResult(mContactEntry);
    } else {
      forceLoad();
    }
  }

}
