package com.cysadex.callmanager.frontend;

import android.content.ComponentName;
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

import com.cysadex.callmanager.FMFMRule;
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
 * Shows the phones the call manager rings, as formatted text built off the UI thread.
 */
public class CallManagerInfoFragment extends LoggedInFragment {

    private final static Logger sLog = new Logger(CallManagerInfoFragment.class);

    private final CommPortalPhoneNumberUtil mFormatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);

    private View mView;

    private AsyncTask<String, Void, Void> mAsyncTask;

    private String mOldTitle;

    public Toolbar toolbar;

    @Override
    public void onPause() {
        // Restores the title that onCreateView replaced.
        mParent.setTitle(mOldTitle);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.call_manager_info, container, /* attachToRoot */ false);

        // The title restored on pause is always the call manager tab title, not whatever the
        // parent showed before.
        mOldTitle = getString(R.string.call_manger_tab_title);
        mParent.setTitle(R.string.bcm_phones_to_ring_list);

        toolbar = (Toolbar) mView.findViewById(R.id.call_manager_toolbar);
        setupToolbar();

        return mView;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        super.onServiceConnected(name, binder);
        updateUI();
    }

    @Override
    public void onDetach()
    {
        sLog.lifecycle("onDetach");
        if (mAsyncTask != null)
        {
            // The text-building loops check isCancelled, so this stops them at the next rule.
            mAsyncTask.cancel(true);
            sLog.i("Cancelled async task since detaching");
        }
        super.onDetach();
    }

    private void updateUI()
    {
        // Work on a separate thread; some of this takes a while.
        mAsyncTask = new AsyncTask<String,Void,Void>() {
            @Override
            protected Void doInBackground(String... urls)
            {
                try
                {
                    updateUI(mAccountInterface.getBCMData(mMailboxId), this);
                }
                catch (AccountException ae)
                {
                    // We're not bound to any account, so there's no information to display in the UI.
                }
                catch (IllegalStateException ise)
                {
                    // getString and getResources throw IllegalStateException once the fragment is
                    // detached.
                    sLog.w("Async task in illegal state - probably due to rotation");
                }

                return null;
            }
        }.execute();
    }

    private void setupToolbar() {
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.bcm_phones_to_ring_list));
        toolbar.setTitleTextAppearance(getActivity(), R.style.toolbar_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(view -> getActivity().onBackPressed());
    }

    private void updateUI(BCMData data, AsyncTask<String, Void, Void> task) {
        // Do the string manipulation on a thread, as it can be slow
        String text;
        if (data.isRingAllPhonesInOrder()) {
            text = getString(R.string.call_manager_ring_in_order);
            // step counts order groups and picks the ordinal. Rules sharing an order must be
            // adjacent. For example, orders 1,1,2 give a first step with two numbers, then a
            // second step with one.
            int step = 0; // Counts the ringing steps
            // Starting at 0 means a first rule with order 0 gets no step header.
            int order = 0;
            String[] ordinals = getResources().getStringArray(R.array.ordinals);
            for (FMFMRule rule : data.getRules()) {
                // If the task has been cancelled while we do this, stop doing work.
                if (task.isCancelled()) {
                    sLog.i("Breaking out since task was cancelled");
                    break;
                }
                if (order != rule.getOrder()) {
                    ++step;
                    // Each step header uses the ringing timeout of the first rule in its group.
                    text = getString(R.string.call_manager_fmfm_step,
                                     text,
                                     ordinals[step -1],
                                     rule.getRingingTimeout());
                    order = rule.getOrder();

                }
                text = appendNumber(text, rule.getNumber());
            }
        } else {
            text = getString(R.string.call_manager_ring_together);
            for (FMFMRule rule : data.getRules()) {
                // If the task has been cancelled while we do this, stop doing work.
                if (task.isCancelled()) {
                    sLog.i("Breaking out since task was cancelled");
                    break;
                }
                text = appendNumber(text, rule.getNumber());
            }
        }
        // A cancelled task leaves the view untouched.
        if (!task.isCancelled()) {
            // Turns newlines into line breaks and bold into grey text before parsing, so the
            // string resources' markup shows as intended.
            Spanned formattedText = HtmlCompat.fromHtml(text.replace("\n", "<br/>").replace("<b>", "<font color=#a4a4a4>").replace("</b>","</font>"));
            // The view may only be changed on the UI thread.
            mParent.runOnUiThread(()->{
                TextView tv = (TextView) mView.findViewById(R.id.textDetails);
                tv.setText(formattedText);
                mParent.setTitle(data.isRingAllPhonesInOrder() ?
                        R.string.bcm_ring_all_phones_in_order : R.string.bcm_ring_all_phones_together);
            });
        }

    }

    /**
     * This is a helper method to append the number to the passed in text. A null number stands
     * for the subscriber's own phone; otherwise the number is shown as a possible contact name
     * along with the formatted number.
     * @param text The text to append to
     * @param number the number to append, or null for the subscriber
     * @return the text with the number appended
     */
    private String appendNumber(String text, String number) {
        String nameToDisplay, initialNumberToDisplay;
        if (number == null) {
            nameToDisplay = getString(R.string.call_manager_ring_subscriber);
            initialNumberToDisplay = nameToDisplay;
        } else {
            nameToDisplay = KoinJavaComponent.get(ContactNumberUtils.class).formatNumberAsPossibleName(number);
            initialNumberToDisplay = mFormatter.formatNumberToDisplay(number);
        }
        // When the name equals the formatted number, the name-only format keeps it from appearing
        // twice. This covers the subscriber and numbers with no contact name.
        int id = nameToDisplay.equals(initialNumberToDisplay) ?
                R.string.call_manager_fmfm_step_name : R.string.call_manager_fmfm_step_number;

        return getString(id, text, nameToDisplay, initialNumberToDisplay);
    }

}
