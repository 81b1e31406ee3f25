/*
 * Shows the participants of an MMS message as a list of names with contact photos, resolving each
 * remote JID passed in the launching intent through its own asynchronous contact loader. Loader
 * results fill three parallel lists (JIDs, display names, contact ids), which the adapter reads
 * directly. They are kept in the order of the incoming JID array even though loads finish in any
 * order. Tapping a row either opens the matching contact or starts adding an unknown number. A
 * contacts-change notification clears the lists and restarts the loaders.
 */
package com.cysadex.im.mms;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cysadex.avatar.AbstractContactImageLoader;
import com.cysadex.avatar.IDContactImageLoader;
import com.cysadex.common.OrientationUtils;
import com.cysadex.common.ResourceVariants;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.ContactsChangeListener;
import com.cysadex.contacts.frontend.ContactsChangeReceiver;
import com.cysadex.contacts.frontend.ContactsHelper;
import com.cysadex.cp.Gamma.R;
import com.cysadex.im.IMJIDContactLoader;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.SimpleContactEntry;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

import java.util.ArrayList;

/**
 * This is a frontend activity, showing a list of MMS message recipients.
 */
public class MmsRecipientListActivity extends LoggedInActivity implements ContactsChangeListener
{
  private static final int CONTACT_NAME_LOADER = 1;

  /**
   * Base context, used to look up the IM system and to build each contact loader.
   */
  private Context mContext;

  ListView mList;

  /**
   * Incoming JID order; the insert position of each loader result is worked out against this
   * array.
   */
  private String[] mMessageJids;

  /**
   * These three lists are parallel: index i in each describes the same recipient, so every insert
   * and clear must touch all three together.
   */
  private final ArrayList<String> mStrings = new ArrayList<String>();
  private final ArrayList<Long> mContactIds = new ArrayList<Long>();
  private final ArrayList<String> mJids = new ArrayList<String>();

  private ContactsHelper mContactsHelper;

  /** The object through which we receive notifications of contact updates. */
  private ContactsChangeReceiver mContactsChangeReceiver;

  private static final Logger sLog = new Logger(MmsRecipientListActivity.class);

  private IMSystem mIMSystem;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    mContext = this.getBaseContext();
    mContactsChangeReceiver = new ContactsChangeReceiver(this);
    // Registered here and unregistered in onDestroy, so contact updates only reach this activity
    // while it exists.
    mContactsChangeReceiver.register(this);
    setTitle(ResourceVariants.get(R.string.view_participants_title));

    // Get the list of message participants passed in
    Bundle extras = getIntent().getExtras();
    if(extras != null)
    {
      mMessageJids = extras.getStringArray("remote jids");
      // Loader ids are the array index plus one, so each JID gets its own loader; with no extras
      // no loader starts and the list stays empty.
      for(int i = 0; i < mMessageJids.length; i++)
      {
        String imsi = mMessageJids[i];
        Bundle args = new Bundle(1);
        args.putString("remote jid", imsi);
        getSupportLoaderManager().initLoader(i + 1, args, mContactNameLoaderCallback);
      }
    }

    OrientationUtils.maybeForcePortrait(this);

    setContentView(R.layout.mms_recipient_list);
    mList = (ListView) findViewById(R.id.recipient_list);

    // Setup custom list view that displays a list of MMS recipients
    CustomList adapter = new CustomList(this, mStrings, mContactIds);
    // The adapter holds the same list objects as the activity, so adding to them and calling
    // notifyDataSetChanged is enough to redraw rows.
    mList.setAdapter(adapter);
    mList.setOnItemClickListener((parent, view, position, id) -> {
      String displayname = mStrings.get(position);
      Long contactid = mContactIds.get(position);
      sLog.d(displayname);
      // A contact id of zero marks a JID with no matching contact, so the tap offers to add it
      // instead of viewing it.
      if (contactid.longValue() == 0L)
      {
        sLog.d("add unknown contact");
        onAddContactPressed(mJids.get(position));
      }
      else
      {
        onViewContactPressed(mJids.get(position));
      }
    });

    mIMSystem = IMSystemHolder.getIMSystem(mContext);
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder iBinder)
  {
    super.onServiceConnected(name, iBinder);

    // The contacts helper is only available once the service is bound; both press handlers depend
    // on this assignment.
    mContactsHelper = contactsInterface.getHelper();
  }

  @Override
  public void onDestroy()
  {
    // The null check and reset make a second pass through onDestroy skip unregistering.
    if (mContactsChangeReceiver != null)
    {
      mContactsChangeReceiver.unregister(this);
      mContactsChangeReceiver = null;
    }

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case android.R.id.home:
        sLog.user("Home selected");
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public void onViewContactPressed(String jid)
  {
    // The JID is turned into a number before calling the helper; an AccountException is only
    // logged and nothing is opened.
    String imsi = mIMSystem.jidToNumber(jid);
    try
    {
      mContactsHelper.handleViewContactPressed(this, mailboxId, imsi, accountInterface);
    }
    catch (AccountException e)
    {
      sLog.i("Account error");
    }
  }

  public void onAddContactPressed(String jid)
  {
    String imsi = mIMSystem.jidToNumber(jid);
    try
    {
      // Same conversion as viewing; -1 and null are passed as the extra helper arguments for a
      // plain add.
      mContactsHelper.handleAddToContactPressed(this, mailboxId, imsi, -1, null, accountInterface);
    }
    catch (AccountException e)
    {
      sLog.i("Account error");
    }
  }

  /**
   * Custom list view class, allowing each list item to have an image
   */
  private static class CustomList extends ArrayAdapter<String>
  {
    private final Activity mContext;

    private final ArrayList<String> mStrings;

    private final ArrayList<Long> mContactIds;

    private final AbstractContactImageLoader<Long> sContactImageLoader;

    /**
     * The image loader is built once per adapter with small images and a Handler on the creating
     * thread.
     */
    public CustomList(Activity context, ArrayList<String> stringsList, ArrayList<Long> contactIds)
    {
      super(context, R.layout.mms_recipient_list_item, stringsList);

      mContext = context;
      mStrings = stringsList;
      mContactIds = contactIds;
      sContactImageLoader = new IDContactImageLoader(context, new Handler(),
                              AbstractContactImageLoader.ImageSize.SMALL);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      LayoutInflater inflater = mContext.getLayoutInflater();

      // A fresh row is inflated for every call, so each row's text and image come only from the
      // current position.
      View rowView = inflater.inflate(R.layout.mms_recipient_list_item, null, true);

      TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);
      ImageView imageView = (ImageView) rowView.findViewById(R.id.img);

      txtTitle.setText(mStrings.get(position));
      // The photo is looked up by contact id, so unknown recipients (id zero) are passed through
      // with id zero too.
      sContactImageLoader.setContactImage(mContactIds.get(position), imageView);

      return rowView;
    }
  }


  private final LoaderManager.LoaderCallbacks<SimpleContactEntry> mContactNameLoaderCallback =
      new LoaderManager.LoaderCallbacks<SimpleContactEntry>()
  {

    @Override
      public Loader<SimpleContactEntry> onCreateLoader(int id, Bundle args)
      {
        sLog.i("onCreateLoader ", id);
        // The JID travels in the loader arguments under the same key onCreate and
        // onContactsUpdated use.
        final String jid = args.getString("remote jid");
        return new IMJIDContactLoader(mContext, jid);
      }

    @Override
      public void onLoadFinished(Loader<SimpleContactEntry> loader, SimpleContactEntry data)
      {
          if (data != null)
          {
            sLog.i("onLoadFinished ", loader.getId(), " ", data.getDisplayName(), " contactid:", data.getContactId());

            // The contact loaders may return in any order. Keep the results in the
            // same order as mMessageJids.
            String jid = ((IMJIDContactLoader)loader).getJid();
            // Defaults to appending, which is kept when the loaded JID is absent from
            // mMessageJids.
            int pos = mJids.size();

            // lo counts already-loaded JIDs that come before this one in mMessageJids. Example:
            // expected [A,B,C], loaded [C], B arrives: A matches neither B nor mJids[0]=C, then B
            // matches, so pos=0 and the lists become [B,C]; when A arrives later it is inserted at
            // 0, giving [A,B,C].
            int lo = 0;
            int hi = 0;
            for (String expectedJid : mMessageJids)
            {
              if (jid.equals(expectedJid))
              {
                pos = lo;
                break;
              }
              else
              {
                // hi is just a copy of lo used to check the next loaded JID against the expected
                // one.
                hi = lo;
                if (hi < mJids.size() && mJids.get(hi).equals(expectedJid))
                {
                  lo++;
                }
              }
            }

            // The same position is used for all three lists so they stay aligned.
            mJids.add(pos, jid);
            // Show the display name
            String displayName = data.getDisplayName();
            mStrings.add(pos, displayName);

            // Need the contactId in order to view the right contact.
            long contactId = data.getContactId();
            mContactIds.add(pos, contactId);
          }
          else
          {
            // A null result adds no row, so that recipient does not appear in the list.
            sLog.w("onLoadFinished: no contact result");
          }

          ((BaseAdapter) mList.getAdapter()).notifyDataSetChanged();
      }

    @Override
      public void onLoaderReset(Loader<SimpleContactEntry> loader)
      {
        sLog.i("onLoaderReset ", loader.getId());
      }

  };

  @Override
  public void onContactsUpdated() {
    sLog.i("handling contact change");
    // Runs on the UI thread because the lists are the adapter's data and are also changed by
    // loader callbacks there.
    runOnUiThread(() -> {
      // Keep a copy of the jids while we clear the list ready for updates
      ArrayList<String> jid_copy = new ArrayList<String>();
      for (String jid : mJids)
      {
        jid_copy.add(jid);
      }
      // Only JIDs that had loaded are in the copy, so recipients whose lookup returned null are
      // not requested again.
      mJids.clear();
      mStrings.clear();
      mContactIds.clear();
      // Re-request the info for each JID that we were displaying
      for (int i = 0; i < jid_copy.size(); i++)
      {
        Bundle args = new Bundle(1);
        args.putString("remote jid", jid_copy.get(i));
        // restartLoader discards any earlier result for the id; ids are reassigned by position in
        // the copy, and results are again placed in mMessageJids order.
        getSupportLoaderManager().restartLoader(i + 1, args, mContactNameLoaderCallback);
     }
    });
  }

}
