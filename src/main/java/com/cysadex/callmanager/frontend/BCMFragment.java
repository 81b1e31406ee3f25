/*
 * Builds the call manager screen and keeps it in step with the account's BCMData. The layout is
 * inflated and the toolbar bound in onCreateView, click and checkbox listeners are attached in
 * onStart, and updateUI redraws the rows whenever the service connects, the fragment resumes, or a
 * CALL_MANAGER_CHANGED broadcast arrives. User choices arrive as a USER_CHANGED_CALL_MANAGER
 * broadcast carrying either a forwarding number or a profile name; they update the selection and
 * are sent through sendBCM, where only the changed argument is non-null. Detail screens replace
 * the activity content on the back stack, which onBackPressed clears. The broadcast receiver
 * exists only between onResume and onPause.
 */
package com.cysadex.callmanager.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.AccessionMultiLocalBroadcastReceiver;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.BCMData;
import com.cysadex.engine.KickData;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;
import com.cysadex.util.frontend.ViewUtils;
import com.cysadex.vm.exceptions.AccountException;

public class BCMFragment extends XCMFragment {

    private final static Logger sLog = new Logger(BCMFragment.class);

    @BindView(R.id.bcm_toolbar)
    public Toolbar bcmToolbar;

    private View mView;

    private AccessionMultiLocalBroadcastReceiver mDataUpdateReceiver;

    /**
     * Constant names must match the profile strings in the broadcast exactly, because
     * handleUserAction maps them with valueOf. DEFAULT and DND form the availability group; the
     * other four form the ring-option group in changeRadioButton.
     */
    public enum BCMRadioButton {
        DEFAULT, DND, RING_ACCOUNT, RING_TOGETHER, RING_ORDER, RING_FORWARD
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Not attached here, because the fragment manager attaches the view that onCreateView
        // returns.
        mView = inflater.inflate(R.layout.bcm, container, /* attachToRoot */ false);
        // Binding must come before setupToolbar, which reads bcmToolbar.
        ButterKnife.bind(this, mView);

        setupToolbar();

        findViews(mView);
        setIntroBannerText();

        return mView;
    }

    /**
     * Called from our hosting Activity when the back button is pressed.
     * If we have children, rewind them first.
     * @return True if we handled the back press, false if it's up to our parent.
     */
    @Override
    public boolean onBackPressed() {
        FragmentManager fm = getFragmentManager();
        // A null fragment manager counts as having no children, so the back press goes to the
        // host.
        boolean hasChildren = (fm != null && fm.getBackStackEntryCount() > 0);

        if (hasChildren) {
            sLog.user("Popping from back stack");
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so one back press from
            // any depth of detail screens returns here.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            sLog.user("Leaving back action to container");
        }

        return hasChildren;
    }

    protected void handleUserAction(Intent i) {
        Bundle b = i.getExtras();
        // A forwarding-number change takes precedence, and any profile name in the same extras is
        // ignored.
        if (b.getBoolean("com.cysadex.cp.Gamma.UserChangedForward", false)) {
            String initialNumber = b.getString("com.cysadex.cp.Gamma.CallManagerForwardingNumber");
            String formattedNumber = mFormatter.formatNumberToSendToCommPortal(initialNumber);
            sLog.i("Forwarding number ", initialNumber, " reformatted to ", formattedNumber);
            // Only the forwarding number is non-null, so only that setting is signalled.
            sendBCM(null, null, formattedNumber);
        } else {
            String profile = b.getString("com.cysadex.cp.Gamma.CallManagerProfileName");
            if (profile != null) {
                // valueOf throws IllegalArgumentException for any string that is not an exact
                // constant name; for example, "RING_ORDER" works but "ring_order" does not.
                changeRadioButton(BCMRadioButton.valueOf(profile));
                // This shows the DND container for any DND choice, whereas updateUI shows it only
                // when SCA is also subscribed.
                boolean dnd = "DND".equals(profile);
                mView.findViewById(R.id.bcm_dnd_container)
                     .setVisibility(dnd ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Update the UI and cause appropriate BCM signaling in response to the user changing the BCM radio button.
     * @param which Indicates which radio button was selected.
     */
    private void changeRadioButton(BCMRadioButton which) {
        CallManagerStatusRow ringAccountPhone = (CallManagerStatusRow) mView.findViewById(R.id.ring_account_phone_text);
        CallManagerStatusRow ringAllPhonesTogether = (CallManagerStatusRow) mView.findViewById(R.id.ring_all_phones_together_text);
        CallManagerStatusRow ringAllPhonesInOrder = (CallManagerStatusRow) mView.findViewById(R.id.ring_all_phones_in_order_text);
        CallManagerStatusRow forwardToAnotherNumber = (CallManagerStatusRow) mView.findViewById(R.id.forward_to_another_number);
        CallManagerStatusRowNotTinted available = (CallManagerStatusRowNotTinted) mView.findViewById(R.id.bcm_available_selector);
        CallManagerStatusRowNotTinted dnd = (CallManagerStatusRowNotTinted) mView.findViewById(R.id.bcm_dnd_selector);

        // Update the current selection to reflect this choice.
        if (which == BCMRadioButton.DEFAULT || which == BCMRadioButton.DND) {
            available.setSelected(which == BCMRadioButton.DEFAULT);
            dnd.setSelected(which == BCMRadioButton.DND);
        } else {
            ringAccountPhone.setSelected(which == BCMRadioButton.RING_ACCOUNT);
            ringAllPhonesTogether.setSelected(which == BCMRadioButton.RING_TOGETHER);
            ringAllPhonesInOrder.setSelected(which == BCMRadioButton.RING_ORDER);
            forwardToAnotherNumber.setSelected(which == BCMRadioButton.RING_FORWARD);
        }

        // The selection above has already changed even if this check fails; only the signal is
        // skipped.
        if (mLoggedInHelper.checkEasActionCanComplete(R.string.error_toast_preamble_update)) {
            sendBCM(which, null, null);
        }
    }

    /**
     * Sends BCM.<br>
     * @param which which radio button has been selected, if a change to this has been made. - null otherwise.
     * @param allowPriorityCallers need to send whether priority callers are allowed - null otherwise.
     * @param forwardingNumber forwarding number, if changed. null otherwise.
     */
    private void sendBCM(BCMRadioButton which, Boolean allowPriorityCallers, String forwardingNumber) {
        // The callback only logs the result, and nothing in the UI is reverted on failure.
        KickData.KickCallback callback = new KickData.KickCallback() {
            @Override
            public void onSuccess() {
                sLog.d("BCM sent");
            }

            @Override
            public void onFailure(@Nullable String message) {
                sLog.w("BCM send gave error ", message);
            }
        };

        // Each null argument means that setting is unchanged, so one call can carry a single
        // change.
        mCallManagerInterface.sendBCM(mMailboxId,
                                      which,
                                      allowPriorityCallers,
                                      forwardingNumber,
                                      callback);
    }

    private void showDetailFragment(Fragment fragment) {
        Bundle arguments = new Bundle();
        // The detail fragments get the mailbox from this argument key.
        arguments.putLong("com.cysadex.cp.Gamma.MailboxId", mMailboxId);
        fragment.setArguments(arguments);
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, fragment, "detail")
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onPause() {
        // The null check covers a pause without a matching registration; clearing the field lets
        // onResume build a fresh receiver.
        if (mDataUpdateReceiver != null) {
            mDataUpdateReceiver.unregister(mParent.getApplicationContext());
            mDataUpdateReceiver = null;
        }

        super.onPause();
    }

    private void updateUI() {
        // Before the service connects there is no account interface, so nothing is drawn until
        // onServiceConnected calls this again.
        if (mAccountInterface != null) {
            try {
                BCMData data = mAccountInterface.getBCMData(mMailboxId);
                updateUI(data);
            } catch (AccountException e) {
                // We're not bound to any account, so there's no information to display in the UI.
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        super.onServiceConnected(name, binder);

        updateUI();
        setIntroBannerText();
    }

    private void updateUI(BCMData data) {
        sLog.i("Reshowing UI");
        // If BCM is not subscribed, every view keeps whatever state it already had.
        if (data.isBCMSubscribed()) {
            boolean showDND = data.isDNDSubscribed();
            boolean showFMFM = data.isFMFMSubscribed();
            boolean showUCF = data.isUCFSubscribed();

            boolean dndEnabled = data.isDNDEnabled();
            // Both rows come from one flag, so exactly one of available and DND is selected.
            mView.findViewById(R.id.bcm_available_selector).setSelected(!dndEnabled);
            View dndSelector = mView.findViewById(R.id.bcm_dnd_selector);
            dndSelector.setSelected(dndEnabled);
            dndSelector.setVisibility(showDND ? View.VISIBLE : View.GONE);

            // Both conditions are needed; for example, with DND on but no SCA subscription, the
            // container is hidden.
            boolean dnd_sca = dndEnabled && data.isSCASubscribed();
            mView.findViewById(R.id.bcm_dnd_container).setVisibility(dnd_sca ? View.VISIBLE : View.GONE);

            boolean allowPriorityCallers = data.allowPriorityCallers();
            CheckBox checkbox = (CheckBox) mView.findViewById(R.id.bcm_allow_priority_callers_checkbox);
            // This programmatic check fires the listener set in onStart, but the value equals the
            // stored data, so no signal is sent.
            checkbox.setChecked(allowPriorityCallers);
            TextView textView = (TextView) mView.findViewById(R.id.bcm_priority_callers_list_title);
            ViewUtils.changeVisualAppearance(mView.getContext(), allowPriorityCallers, textView, null, null);

            // For example, with DND on and priority callers off this is false, so the ring rows
            // below are left untouched and the forwarding number row is hidden.
            boolean showRingOptions = allowPriorityCallers || !dndEnabled;

            // The forward row is disabled while no forwarding number is stored, so it cannot be
            // chosen until one exists.
            boolean notDialling = Strings.isEmpty(data.getForwardingNumber());
            // When DND is enabled, only show the ring options when the override for priority callers is active
            if (showRingOptions)
            {
                // Unlike the other ring rows, this one has no subscription-based visibility.
                mView.findViewById(R.id.ring_account_phone_text).setSelected(data.isRingAccountPhone());

                View ringAllPhonesTogetherView = mView.findViewById(R.id.ring_all_phones_together_text);
                ringAllPhonesTogetherView.setSelected(data.isRingAllPhonesTogether());
                ringAllPhonesTogetherView.setVisibility(showFMFM ? View.VISIBLE : View.GONE);

                View ringAllPhonesInOrderView = mView.findViewById(R.id.ring_all_phones_in_order_text);
                ringAllPhonesInOrderView.setSelected(data.isRingAllPhonesInOrder());
                ringAllPhonesInOrderView.setVisibility(showFMFM ? View.VISIBLE : View.GONE);

                View forwardToAnotherNumberView = mView.findViewById(R.id.forward_to_another_number);
                forwardToAnotherNumberView.setSelected(data.isForwardToAnotherNumber());
                forwardToAnotherNumberView.setVisibility(showUCF ? View.VISIBLE : View.GONE);
                forwardToAnotherNumberView.setEnabled(!notDialling);
            }
            // The forwarding number row needs both UCF and visible ring options.
            mForwardingNumberView.setVisibility(showUCF && showRingOptions ? View.VISIBLE : View.GONE);

            // The number is written even when the row is hidden, so it is current once the row
            // reappears.
            displayForwardingNumber(data.getForwardingNumber());

            View phonesToRingList = mView.findViewById(R.id.bcm_phones_to_ring_list);
            TextView phonesToRingListTitle = (TextView) mView.findViewById(R.id.bcm_phones_to_ring_list_title);
            // This is outside the ring-option block, so the phones-to-ring list is enabled only in
            // the two FMFM modes; for example, in forward mode the list is disabled and its title
            // is grey.
            boolean usePhonesToRing = data.isRingAllPhonesInOrder() || data.isRingAllPhonesTogether();
            phonesToRingList.setEnabled(usePhonesToRing);
            phonesToRingListTitle.setTextColor(usePhonesToRing ? Color.BLACK : Color.GRAY);
        }
    }

    /**
     * Gets the current forwarding number
     * @return the current forwarding number
     */
    @Override
    protected String getCurrentForwardingNumber() {
        // The empty string is returned when no account is bound.
        String forwardingNumber = "";
        try {
            forwardingNumber = mAccountInterface.getBCMData(mMailboxId).getForwardingNumber();
        } catch (AccountException ae) {
            // we are not bound to any account, so there's no information to display in the UI
        }
        return forwardingNumber;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new receiver is made on every resume, to pair with the unregister in onPause.
        mDataUpdateReceiver = new AccessionMultiLocalBroadcastReceiver()  {
            @NonNull
            @Override
            protected IntentFilter getIntentFilter() {
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.cysadex.cp.Gamma.CALL_MANAGER_CHANGED");
                filter.addAction("com.cysadex.cp.Gamma.USER_CHANGED_CALL_MANAGER");
                filter.addAction("com.cysadex.cp.Gamma.FORWARDING_NUMBER_REJECTED");
                return filter;
            }

            @Override
            public void onReceive(Context context, Intent i) {
                String action = i.getAction();
                // Actions other than these three are ignored.
                if (action.equals("com.cysadex.cp.Gamma.USER_CHANGED_CALL_MANAGER")) {
                    handleUserAction(i);
                }
                else if (action.equals("com.cysadex.cp.Gamma.CALL_MANAGER_CHANGED")) {
                    updateUI();
                }
                else if (action.equals("com.cysadex.cp.Gamma.FORWARDING_NUMBER_REJECTED")) {
                    ToastDisplayer toaster = new ToastDisplayer(context);
                    toaster.showToast(R.string.call_manager_forwarding_number_rejected, android.widget.Toast.LENGTH_LONG);
                }
            }
        };
        // Registration uses the application context, the same one onPause unregisters from.
        mDataUpdateReceiver.register(mParent.getApplicationContext());

        // Refresh now, because broadcasts sent while paused were missed.
        updateUI();
        setIntroBannerText();
    }

    @Override
    public void onStart() {
        super.onStart();

        // If the checkbox for priority callers is clicked, then send the appropriate bcm.
        View allowPriorityCallersView = mView.findViewById(R.id.bcm_allow_priority_callers);
        // If the layout has no such view, no checkbox listener is attached.
        if (allowPriorityCallersView != null) {
            CheckBox checkbox = (CheckBox) allowPriorityCallersView.findViewById(R.id.bcm_allow_priority_callers_checkbox);
            checkbox.setOnCheckedChangeListener(
                    (CompoundButton buttonView, boolean isChecked) -> {
                        try {
                            // The comparison with stored data means only real user changes are
                            // sent, not the setChecked calls made by updateUI.
                            if (mAccountInterface != null &&
                                mAccountInterface.getBCMData(mMailboxId).allowPriorityCallers() != isChecked) {
                                sLog.user(isChecked ? "Allowing priority callers" : "Not allowing priority callers");
                                AnalyticsAgent.logEvent("BCM change allow priority callers",
                                        "Priority callers",
                                        isChecked ? "Allow priority callers" : "No priority callers");
                                // Only the priority-callers flag is non-null, so only it is
                                // signalled.
                                sendBCM(null, isChecked, null);
                            }
                        } catch (AccountException ae) {
                            // We are not bound to any account so there's no information to display in the UI
                        }
                    });
        }

        // These listeners are set on every start and replace the previous ones.
        mView.findViewById(R.id.bcm_priority_callers_list).setOnClickListener(v -> {
            sLog.user("Show priority list");
            showDetailFragment(new PriorityCallerListFragment());
        });

        mView.findViewById(R.id.bcm_phones_to_ring_list).setOnClickListener(v -> {
            sLog.user("Show phone numbers list");
            showDetailFragment(new CallManagerInfoFragment());
        });
    }

    @Override
    protected String getAnalyticsTabName() {
        return TabEnum.BCM.toString();
    }

    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(bcmToolbar);
        bcmToolbar.setTitle(getString(R.string.call_manager_toolbar_title));
        bcmToolbar.setTitleTextAppearance(getActivity(), R.style.toolbar_title);
        bcmToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // The arrow goes through the activity's back handling, which calls back into onBackPressed
        // here.
        bcmToolbar.setNavigationOnClickListener(view -> getActivity().onBackPressed());
    }
}
