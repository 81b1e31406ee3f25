/*
 * Shows the mailbox's priority caller numbers, each with a contact name when one is found, as
 * formatted text in a single text view. A refresh runs when the service connects or a
 * call-manager-changed broadcast arrives. updateUI starts a background task that reads the BCM
 * data, builds an HTML string and hands the resulting Spanned to the UI thread. mAsyncTaskLock
 * guards mAsyncTask, so only the latest task is tracked, and onDetach unregisters the receiver and
 * cancels any task still tracked.
 */
package com.cysadex.callmanager.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import com.cysadex.common.AccessionLocalBroadcastReceiver;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.compat.HtmlCompat;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.BCMData;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

import org.koin.java.KoinJavaComponent;

/**
 * Fragment to display the priority caller list.
 */
public class PriorityCallerListFragment extends LoggedInFragment
{
  private static final Logger sLog = new Logger(PriorityCallerListFragment.class);
  /**
   * Fetched once from the Koin container in the constructor and used to render each raw priority
   * number for display.
   */
  private final CommPortalPhoneNumberUtil mFormatter;
  private AccessionLocalBroadcastReceiver mDataUpdateReceiver;
  private View mView;
  /**
   * Set in onCreateView to the call manager tab title, not read from the parent, and put back on
   * the parent in onPause.
   */
  private CharSequence mOldTitle;
  private AsyncTask<String, Void, Spanned> mAsyncTask;
  /**
   * Guards every read and write of mAsyncTask, which updateUI, onPostExecute and onDetach all
   * touch.
   */
  private final Object mAsyncTaskLock = new Object();
  private Toolbar toolbar;

  public PriorityCallerListFragment()
  {
    mFormatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    mDataUpdateReceiver =
      new AccessionLocalBroadcastReceiver("com.cysadex.cp.Gamma.CALL_MANAGER_CHANGED")
      {
        @Override
        public void onReceive(Context context, Intent intent)
        {
          updateUI();
        }
      };
    // Registered on the application context and only unregistered in onDetach, so broadcasts still
    // trigger refreshes while the fragment is paused.
    mDataUpdateReceiver.register(mParent.getApplicationContext());
  }

  @Override
  public void onResume()
  {
    super.onResume();
    mParent.setTitle(R.string.bcm_priority_caller_list);
  }

  @Override
  public void onPause()
  {
    mParent.setTitle(mOldTitle);

    super.onPause();
  }

  /**
   * Setup the toolbar that exists programmatically
   */
  private void setupToolbar()
  {
    // Replace the action bar
    ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
    toolbar.setTitleTextAppearance(getActivity(), R.style.toolbar_title);
    // Wrapped with DrawableCompat so that setTint below also works on older platform drawables.
    Drawable navIcon = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
    DrawableCompat.setTint(navIcon, getResources().getColor(R.color.BRAND_ICON_TINT_INVERT));
    toolbar.setNavigationIcon(navIcon);
    toolbar.setNavigationOnClickListener(
      this_view -> getActivity().onBackPressed());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    mView = inflater.inflate(R.layout.call_manager_info, container, false);

    // Saved so that onPause can restore the tab title after this fragment replaces it.
    mOldTitle = this.getString(R.string.call_manger_tab_title);
    mParent.setTitle(R.string.bcm_priority_caller_list);

    toolbar = mView.findViewById(R.id.call_manager_toolbar);

    setupToolbar();

    toolbar.setTitle(R.string.bcm_priority_caller_list);
    return mView;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder)
  {
    super.onServiceConnected(name, binder);
    updateUI();
  }

  @Override
  public void onDetach()
  {
    sLog.lifecycle("onDetach");

    if (mDataUpdateReceiver != null)
    {
      mDataUpdateReceiver.unregister(mParent.getApplicationContext());
      mDataUpdateReceiver = null;
    }

    // Only a task that is still tracked is cancelled; a task that has already posted its result
    // has cleared mAsyncTask itself.
    synchronized (mAsyncTaskLock)
    {
      if (mAsyncTask != null)
      {
        mAsyncTask.cancel(true);
        sLog.i("Cancelled async task since detaching");
      }
    }

    super.onDetach();
  }

  /**
   * Kick off an async task that retrieves the BCM from the account
   * engine and sets the fields in the UI.
   */
  private void updateUI()
  {
    synchronized (mAsyncTaskLock)
    {
      // A newer refresh supersedes any task in flight; once that task is cancelled, AsyncTask does
      // not call its onPostExecute.
      if (mAsyncTask != null)
      {
        mAsyncTask.cancel(true);
      }
      mAsyncTask = new AsyncTask<String, Void, Spanned>(){
        protected Spanned doInBackground(String... params)
        {
          Spanned s = null;
          try
          {
            // Runs off the UI thread; an AccountException leaves s null, so the old text stays on
            // screen.
            BCMData bcm = mAccountInterface.getBCMData(mMailboxId);
            s = updateUI(bcm, this);
          }
          catch (AccountException e)
          {
            sLog.w(e);
          }
          return s;
        }

        protected void onPostExecute(Spanned data)
        {
          // A null result, from an account error or a cancelled build, leaves the current text in
          // place.
          if (mView != null && data != null)
          {
            TextView tv = (TextView)mView.findViewById(R.id.textDetails);

            tv.setText(data);
          }

          synchronized (mAsyncTaskLock)
          {
            // Clears the field only if no newer task replaced this one; otherwise the newer task
            // would lose tracking and onDetach could not cancel it.
            if (mAsyncTask == this)
            {
              mAsyncTask = null;
            }
          }
        }
      };

      mAsyncTask.execute();
    }
  }

  /**
   * Generate the HTML-formatted content for the BCM display.
   *
   * @param bcm  The BCMData.
   * @return     The HTML content to update the UI with, or null if cancelled.
   */
  private Spanned updateUI(BCMData bcm, AsyncTask<String, Void, Spanned> task)
  {
    String strText;
    // Cancellation is checked before, during and after the build, so a superseded task stops early
    // and returns null.
    if (task.isCancelled())
    {
      return null;
    }
    // First process the priority numbers
    String[] priorityNumbers = bcm.getPriorityNumbers();
    // A null array shows the no-numbers message, but an empty array yields just the intro text.
    if (priorityNumbers != null)
    {
      strText = getString(R.string.call_manager_priority_number_intro);

      // Each pass feeds the text built so far into the format string, so for numbers A then B the
      // entry for B wraps the entry for A, which wraps the intro.
      for (String pn : priorityNumbers)
      {
        if (task.isCancelled())
        {
          break;
        }
        // First try and get a name by a reverse lookup
        ContactNumberUtils nu = KoinJavaComponent.get(ContactNumberUtils.class);

        // When the formatted number comes back unchanged as the name, the code below treats that
        // as no contact name having been found.
        String name = nu.formatNumberAsPossibleName(pn);
        String phoneNumber = mFormatter.formatNumberToDisplay(pn);

        // See if the name was in fact a phone number
        if (name.equals(phoneNumber))
        {
          // The name was not found and we just got back the phone number
          strText = getString(R.string.call_manager_priority_number,
                              strText,
                              phoneNumber,
                              name);
        }
        else
        {
          // A name was found, so use it, along with the phone number
          strText = getString(R.string.call_manager_priority_number_with_name,
                              strText,
                              phoneNumber,
                              name);
        }
      }
    }
    else
    {
      // No Numbers available
      strText = getString(R.string.bcm_no_priority_numbers);
    }
    Spanned s;
    // Line breaks become <br/> and bold tags become a grey font before fromHtml parses the string.
    if (!task.isCancelled())
    {
      // Replace \n in the text with the HTML equivalent
      strText = strText.replace("\n", "<br/>");
      // Replace <b> and </b> with colour changes
      s = HtmlCompat.fromHtml(
        strText.replace("<b>", "<font color=#a4a4a4>").replace("</b>",
                                                               "</font>"));
    }
    else
    {
      s = null;
    }
    return s;
  }
}
