/*
 * Runs the button panel of an in-call activity. inflate() looks up the views once and then calls
 * update(). update() is the single refresh path: it re-reads the account's feature permissions,
 * picks which buttons show, lays them out in two rows, applies layout overrides for the keypad or
 * a transfer, and finally sets enabled and checked states. setCallState, setJumpState,
 * setVideoState and makeSpaceForKeypad each store one field and then call update(). Much of the
 * state is read straight from the activity's fields, such as the transfer, held and merged call
 * IDs, the audio route manager and call jump info. inflate() must run before update() or any
 * setter, because the rows and containers are dereferenced without null checks.
 */
package com.cysadex.call.frontend;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.VisibleForTesting;

import com.cysadex.call.AudioRouteManager;
import com.cysadex.call.NativeTelephonyUtils;
import com.cysadex.calljump.frontend.CallJumpStatusTracker;
import com.cysadex.common.BrandingUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

import java.util.ArrayList;
import java.util.List;

class ButtonsHelper
{
    private LinearLayout mTopRow;
    private LinearLayout mBottomRow;

    private View mContactAvatarsAndSwapButtonContainer;

    private Button mSwitchButton;
    private Button mVideoButton;
    private Button mKeypadButton;
    private TwoStateButton mMuteButton;

    private Button mAudioRouteButton;

    private TwoStateButton mSpeakerButton;
    private TwoStateButton mHoldButton;
    private Button mAddTransferButton;
    private Button mMeetingButton;
    private Button mMoreButton;
    private TwoStateButton mFavouritesButton;
    private FrameLayout mSwapCallWrapper;
    private TextView mOnHoldText;
    private View mMergeTransferCallsCompleteContainer;
    private View mDummyView;
    private TextView mCompleteTransferButton;
    private TextView mMergeCallsButton;

    private View mContactInfoContainer;

    /**
     * The defaults give no active call, so the initial update leaves call-dependent buttons
     * disabled until setCallState(ACTIVE) arrives.
     */
    private CallState mCallState = CallState.INITIAL;
    private JumpState mJumpState = JumpState.NONE;
    private VideoState mVideoState = VideoState.NONE;

    /**
     * When true, configureVisibilities hides both button rows, and this takes priority over the
     * transfer layout.
     */
    private boolean dtmfKeypadShowing;
    /**
     * These permission flags start false. updateAllowedAccountFeatures overwrites them on each
     * update, but only when the activity returns an account interface.
     */
    private boolean mAttendedCallTransferAllowed;
    private boolean mPushToCellAllowed;
    private boolean mVideoCallAllowed;
    private boolean mCallJumpAllowed;
    private boolean mThreeWayCallingAllowed;
    private boolean mCallHoldAllowed;
    private boolean mMeetingAllowed;
    /**
     * Fixed at construction. It hides hold, favourites, add/transfer and video, and lets the
     * meeting button take taps without an active call.
     */
    private boolean isVideoView = false;

    private final AbstractInCallActivity mActivity;
    private static final Logger sLog = new Logger(ButtonsHelper.class);

    ButtonsHelper(AbstractInCallActivity activity) {
        mActivity = activity;
        if (activity instanceof InVideoActivity) {
            isVideoView = true;
        }
    }

    void inflate() {
        mTopRow = mActivity.findViewById(R.id.topButtonRow);
        mBottomRow = mActivity.findViewById(R.id.bottomButtonRow);
        mContactAvatarsAndSwapButtonContainer = mActivity.findViewById(R.id.contact_avatars_and_swap_button_container);
        mSwitchButton = mActivity.findViewById(R.id.switchButton);
        mVideoButton = mActivity.findViewById(R.id.videoButton);
        mKeypadButton = mActivity.findViewById(R.id.keypadButton);
        mMuteButton = mActivity.findViewById(R.id.muteButton);
        mAudioRouteButton = mActivity.findViewById(R.id.audioRouteButton);
        mSpeakerButton = mActivity.findViewById(R.id.speakerButton);
        mHoldButton = mActivity.findViewById(R.id.holdButton);
        mAddTransferButton = mActivity.findViewById(R.id.addTransferButton);
        mMeetingButton = mActivity.findViewById(R.id.meetingButton);
        mMoreButton = mActivity.findViewById(R.id.moreButton);
        mFavouritesButton = mActivity.findViewById(R.id.favoritesButton);
        mSwapCallWrapper = mActivity.findViewById(R.id.swap_calls_wrapper);
        mOnHoldText = mActivity.findViewById(R.id.on_hold_text);
        mMergeTransferCallsCompleteContainer = mActivity.findViewById(R.id.merge_transfer_buttons_container);
        mDummyView = mActivity.findViewById(R.id.in_call_dummy_view);
        mCompleteTransferButton = mActivity.findViewById(R.id.completeTransferButton);
        mMergeCallsButton = mActivity.findViewById(R.id.mergeCallsButton);
        mContactInfoContainer = mActivity.findViewById(R.id.contact_info_container);

        // The branding changes run before the first update(). Because setButtonState ignores views
        // that are not VISIBLE, the complete-transfer button set to GONE here is left alone by
        // later updates.
        applyBrandingSpecials();
        update();
    }

    private void applyBrandingSpecials() {
        if (BrandingUtils.isVoWiFiOnlyClient()) {
            sLog.i("This is a Rhino instance, remove transfer features");

            mAddTransferButton.setText(R.string.add_call_vowifi_btn);

            mCompleteTransferButton.setVisibility(View.GONE);
        }
    }

    /**
     * Order matters. Permissions must be fresh before getButtons reads them. configureVisibilities
     * must follow arrangeButtons because it overrides the row visibility set there. Button states
     * come last because only VISIBLE buttons are changed.
     */
    public void update() {
        sLog.i("Update button states, call state: ", mCallState);
        updateAllowedAccountFeatures();
        List<TextView> buttons = getButtons();
        arrangeButtons(buttons);
        configureVisibilities();
        configureButtonStates();
    }

    private void configureButtonStates() {
        setEnabled(mMuteButton, callNotDown());
        setEnabled(mSpeakerButton, callNotDown());
        setEnabled(mAudioRouteButton, callNotDown());
        setEnabled(mKeypadButton,
                   callNotDown() && !mActivity.isHeld());
        // Hold is disabled on a merged call as well as outside ACTIVE.
        setEnabled(mHoldButton, isCallActive() && !isMergedCall());
        setEnabled(mMoreButton, isCallActive());
        setEnabled(mFavouritesButton, isCallActive());
        setEnabled(mAddTransferButton, isCallActive() && !isTransferCallOnHold() && !isMergedCall());

        setEnabled(mCompleteTransferButton, isCallActive() && isCallInTransfer());
        setEnabled(mMergeCallsButton, isCallActive() && isCallInTransfer());

        setSwitchButtonEnabled();
        setVideoButtonEnabled();
        setMeetingButtonEnabled();
        if (mMuteButton != null) {
            mMuteButton.setChecked(mActivity.isMuted());
        }

        // mAudioRouteManager may be null when we are in the process of shutting down
        AudioRouteManager audioRouteMgr = mActivity.mAudioRouteManager;
        if (mSpeakerButton != null) {
            // The speaker shows as checked only when the current route is SPEAKER. A null manager
            // leaves it unchecked.
            mSpeakerButton.setChecked(audioRouteMgr != null &&
                       audioRouteMgr.getAudioRoute() == AudioRouteManager.AudioRoute.SPEAKER);
        }
        if (mHoldButton != null) {
            mHoldButton.setChecked(mActivity.isHeld());
        }
    }

    private void configureVisibilities() {
        // Every pass first resets the containers to their default layout, so a layout from an
        // earlier keypad or transfer does not linger once that condition ends.
        mMergeTransferCallsCompleteContainer.setVisibility(View.GONE);
        mSwapCallWrapper.setVisibility(View.GONE);
        mOnHoldText.setVisibility(View.GONE);
        mDummyView.setVisibility(View.GONE);
        mContactInfoContainer.setVisibility(View.VISIBLE);
        mContactAvatarsAndSwapButtonContainer.setVisibility(View.VISIBLE);
        if (dtmfKeypadShowing) {
            mBottomRow.setVisibility(View.GONE);
            mTopRow.setVisibility(View.GONE);
            mDummyView.setVisibility(View.VISIBLE);
            mContactInfoContainer.setVisibility(View.INVISIBLE);
            mContactAvatarsAndSwapButtonContainer.setVisibility(View.GONE);
        } else if (isCallInTransfer() || isTransferCallOnHold()) {
            // During a transfer, the bottom row stays only for VoWiFi-only branding, where the
            // renamed add button still applies. The top row keeps the visibility arrangeButtons
            // gave it.
            mBottomRow.setVisibility(BrandingUtils.isVoWiFiOnlyClient() ?
                    View.VISIBLE : View.GONE);
            mMergeTransferCallsCompleteContainer.setVisibility(View.VISIBLE);
            mSwapCallWrapper.setVisibility(View.VISIBLE);
            mOnHoldText.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCallInTransfer()
    {
        return mActivity.mCallInTransfer;
    }

    private boolean isMergedCall()
    {
        // -1 means there is no merged call. isTransferCallOnHold uses the same rule for the held
        // call ID.
        return mActivity.mMergedCallId != -1;
    }

    private boolean isCallActive()
    {
        return mCallState == CallState.ACTIVE;
    }

    /**
     * True for INITIAL, CONNECTING, EARLY and ACTIVE, so mute, speaker, audio route and keypad can
     * be used before the call connects.
     */
    private boolean callNotDown() {
        return mCallState != CallState.DOWN;
    }

    private boolean isTransferCallOnHold()
    {
        return mActivity.mHeldCallId != -1;
    }

    /**
     * If the account interface is null, every flag keeps its previous value. If an
     * AccountException is thrown partway through, the flags assigned before the failing call take
     * new values and the rest stay as they were.
     */
    private void updateAllowedAccountFeatures()
    {
        try
        {
            AccountManagementInterface account =
                            mActivity.getAccountInterface();
            if (null != account)
            {
                long mailboxId = mActivity.getMailboxId();
                mAttendedCallTransferAllowed =
                                account.isAttendedCallTransferAllowed(mailboxId);
                mThreeWayCallingAllowed =
                                account.isThreeWayCallingAllowed(mailboxId);
                mCallHoldAllowed =
                                account.isCallHoldAllowed(mailboxId);
                mVideoCallAllowed =
                            account.isVideoCallAllowed(mailboxId);
                mCallJumpAllowed =
                                account.isCallJumpAllowed(mailboxId);
                // Push-to-cell needs both telephony support on the device and account permission.
                mPushToCellAllowed = NativeTelephonyUtils.supportsTelephony(mActivity)
                        && account.isPushToCellAllowed(mailboxId);
                mMeetingAllowed = account.isAccessionMeetingAllowed(mailboxId) &&
                                  account.isIMAllowed(mailboxId);
            }
        }
        catch (AccountException e)
        {
            sLog.w("Account error");
            e.handle(mActivity);
        }
    }

    /**
     * Visibility is set even when the button is not added, so disallowed buttons become GONE
     * rather than keeping an earlier state. A null view is skipped entirely.
     */
    private void addButton(List<TextView> buttonList, TextView button, boolean enable)
    {
        // Some dialogs don't implement every button. If this button doesn't
        // exist, skip it.
        if (null != button)
        {
            button.setVisibility(enable ? View.VISIBLE : View.GONE);
            if (enable)
            {
                buttonList.add(button);
            }
        }
    }

    @VisibleForTesting
    List<TextView> getButtons()
    {
        List<TextView> buttonList = new ArrayList<>();

        // If audio route (Bluetooth) button should be shown
        AudioRouteManager audioMgr = mActivity.mAudioRouteManager;
        // The audio route button replaces the speaker button when Bluetooth is available or when
        // the manager is null. This makes exactly one of the two appear.
        boolean audioRouteButton = ((null == audioMgr) ||
                        audioMgr.getBluetoothManager().isAvailable());

        // Insertion order sets the on-screen order. It also decides which buttons
        // putSurplusButtonsInMore drops, since it trims from the end.
        addButton(buttonList, mMuteButton, true);
        addButton(buttonList, mKeypadButton, true);
        addButton(buttonList, mSpeakerButton, !audioRouteButton);
        addButton(buttonList, mAudioRouteButton, audioRouteButton);

        addButton(buttonList, mHoldButton,
                        mCallHoldAllowed && !isMergedCall() && !isVideoView);

        // Add button needs three-way calling, attended transfer or call hold
        boolean showAddButton = !isTransferCallOnHold() &&
                (mThreeWayCallingAllowed || mAttendedCallTransferAllowed || mCallHoldAllowed) &&
                 !isMergedCall();

        addButton(buttonList, mFavouritesButton,
                !isVideoView && !BrandingUtils.isVoWiFiOnlyClient());
        addButton(buttonList, mAddTransferButton,
                showAddButton && !isVideoView);
        addButton(buttonList, mMeetingButton,
                        mMeetingAllowed && !isMergedCall());

        // Remove the video button if video is disabled in account settings or if
        // this is a video call.
        addButton(buttonList, mVideoButton, (isVideoAllowed() && !isVideoView));

        addButton(buttonList, mSwitchButton, isSwitchAllowed());
        putSurplusButtonsInMore(buttonList);
        return buttonList;
    }

    /**
     * For example, 9 collected buttons are trimmed to 7 and More is appended, giving 8. Exactly 8
     * are all kept and More is hidden. The trimmed buttons are left out of both rows by
     * arrangeButtons.
     */
    private void putSurplusButtonsInMore(List<TextView> buttonList)
    {
        // Finally swap the more button in and out.
        if (buttonList.size() > 8)
        {
            // There are more than 8 buttons to show. Remove some so that we
            // end up with 7 buttons + the More button.
            while (buttonList.size() > 7)
            {
                // Removing from the tail keeps the earliest-added buttons, mute and keypad first,
                // always on screen.
                buttonList.remove(buttonList.size() - 1);
            }
            addButton(buttonList, mMoreButton, true);
        }
        else
        {
            addButton(buttonList, mMoreButton, false);
        }
    }

    /**
     * Worked layouts: 4 buttons give 4 on top with the bottom row GONE, 5 give 3+2, 6 give 3+3, 7
     * give 4+3, and 8 give 4+4. getButtons caps the list at 8, so two rows always suffice.
     */
    private void arrangeButtons(List<TextView> buttonList)
    {
        // If we have 5/6 buttons then we can fit 3 in the top row. Otherwise,
        // we support 4 buttons per row at the most.
        int numberOfButtons = buttonList.size();

        final int ThreeButtonsPerRow = 3;
        final int FourButtonsPerRow = 4;

        int buttonsPerRow = FourButtonsPerRow;
        if (numberOfButtons > FourButtonsPerRow && numberOfButtons <= FourButtonsPerRow + 2)
        {
            buttonsPerRow = ThreeButtonsPerRow;
        }

        // Android's addView throws if a view still has a parent. Both rows are therefore emptied
        // before any button is re-added to either one.
        mTopRow.removeAllViews();
        mBottomRow.removeAllViews();

        int i = 0;
        for (TextView button : buttonList)
        {
            // The post-increment compares before counting, so exactly the first buttonsPerRow
            // buttons go to the top row.
            if (i++ < buttonsPerRow)
            {
                mTopRow.addView(button);
            }
            else
            {
                mBottomRow.addView(button);
            }
        }

        mTopRow.setVisibility(View.VISIBLE);
        mBottomRow.setVisibility(numberOfButtons <= FourButtonsPerRow ?
                        View.GONE :
                        View.VISIBLE);

    }

    private void setEnabled(TextView button, boolean enabled)
    {
        setButtonState(button, enabled, enabled);
    }

    /**
     * Only VISIBLE buttons are touched, so hidden ones keep their old state. Separate visual and
     * touch flags let a button look dimmed yet still accept taps, which the switch, video and
     * meeting buttons rely on.
     */
    private void setButtonState(TextView button, boolean visuallyEnabled, boolean touchEnabled)
    {
        if (button != null && button.getVisibility() == View.VISIBLE) {
            sLog.i("Set ", mActivity.getResources().getResourceEntryName(button.getId()),
                    " button visually:", (visuallyEnabled ? "enabled" : "disabled"),
                    " touch:", (!touchEnabled ? "disabled" : "enabled"));

            // For the icons we must set the alpha directly, otherwise button.setEnabled(false)
            // might not properly darken the icon. This might not darken correctly
            // depending on the source images.
            final int DisabledAlpha = 150;
            final int EnabledAlpha = 255;
            // 150 of 255 dims each compound drawable to about 59% opacity.
            int alpha = visuallyEnabled ? EnabledAlpha : DisabledAlpha;
            for (Drawable drawable : button.getCompoundDrawables()) {
                if (drawable != null) {
                    drawable.setAlpha(alpha);
                }
            }

            button.setEnabled(touchEnabled);
        }
    }

    /**
     * The switch looks enabled only during an active, unjumped, unmerged call with no held
     * transfer call, and only when call jump is available or push-to-cell is allowed. It still
     * accepts taps while dimmed when more than one jump call is connected or a transfer call is on
     * hold.
     */
    private void setSwitchButtonEnabled()
    {
        boolean buttonEnabled =
                mJumpState != JumpState.STARTED &&
                !isTransferCallOnHold() &&
                !isMergedCall() &&
                isCallActive() &&
                (CallJumpStatusTracker.isCallJumpCurrentlyAvailable(mActivity.mCallJumpInfo) ||
                 mActivity.pushToCellAllowed());

        // A null jump info counts as no connected calls.
        boolean menuEnabled =
                (mActivity.mCallJumpInfo != null) &&
                (mActivity.mCallJumpInfo.getNumConnectedCalls() > 1);

        setButtonState(mSwitchButton, buttonEnabled, buttonEnabled || menuEnabled || isTransferCallOnHold());
    }

    /**
     * The meeting button is visually enabled only with an IM address for the call, a state that
     * should be signed in to IM, and no held transfer call.
     */
    private void setMeetingButtonEnabled()
    {
        boolean buttonEnabled =
                ((isVideoView) || (isCallActive())) &&
                (mActivity.mCallImAddress != null) &&
                IMHelper.shouldBeSignedIn(mActivity) &&
                !isTransferCallOnHold();

        // Outside a video call we should only be able to touch it if a call is live. (Otherwise we
        // could have no call, with it enabled for us to touch)
        setButtonState(mMeetingButton, buttonEnabled, isVideoView || isCallActive());
    }

    /**
     * The video button looks disabled during a started or pending video, a merge, a held transfer
     * or a non-active call. It stays tappable in the merged or held-transfer cases.
     */
    private void setVideoButtonEnabled()
    {
        boolean buttonEnabled =
                        mVideoState != VideoState.STARTED &&
                        !isMergedCall() &&
                        !mActivity.mPendingVideoStart &&
                        !isTransferCallOnHold() &&
                        isCallActive();

        boolean menuEnabled =
                        buttonEnabled || isTransferCallOnHold() || isMergedCall();

        setButtonState(mVideoButton, buttonEnabled, menuEnabled);
    }

    /**
     * Each setter triggers a full update(), so changing several states in sequence rebuilds the
     * panel each time.
     */
    public void setCallState(CallState callState)
    {
        mCallState = callState;
        update();
    }

    public void setJumpState(JumpState jumpState)
    {
        mJumpState = jumpState;
        update();
    }

    public void setVideoState(VideoState videoState)
    {
        mVideoState = videoState;
        update();
    }

    /**
     * Start the animation which notifies the user that a 'switch call' event
     * has happened. For example, this occurs when push-to-cell starts.
     */
    void startSwitchCallEvent()
    {
        // The pulse only starts when push-to-cell is allowed and the switch background drawable is
        // at level 1.
        if (mActivity.pushToCellAllowed() && (mSwitchButton.getBackground().getLevel() == 1))
        {
            // Image is still in active state.
            Animation switchAnimation = new AlphaAnimation(0.5f, 1.0f);
            switchAnimation.setDuration (500);
            switchAnimation.setInterpolator (new AccelerateDecelerateInterpolator());
            // Each pass lasts 500 ms, and REVERSE alternates between half and full opacity. 40
            // repeats make 41 passes, about 20.5 seconds, unless stopSwitchCallEvent clears it
            // sooner.
            switchAnimation.setRepeatCount (40);
            switchAnimation.setRepeatMode (Animation.REVERSE);
            mSwitchButton.startAnimation (switchAnimation);
        }
    }

    /**
     * Stop the animation which notifies the user that a 'switch call' event
     * has happened. For example, this occurs when push-to-cell starts.
     */
    void stopSwitchCallEvent()
    {
        // Clearing removes any running pulse. Calling it when none was started has no visible
        // effect.
        mSwitchButton.clearAnimation();
    }

    public TwoStateButton getFavouritesButton()
    {
        return this.mFavouritesButton;
    }

    public void makeSpaceForKeypad(boolean keypadShowing)
    {
        this.dtmfKeypadShowing = keypadShowing;
        update();
    }


    /**
     * Only ACTIVE and DOWN are tested here, so INITIAL, CONNECTING and EARLY all behave the same.
     */
    enum CallState
    {
        INITIAL,
        CONNECTING,
        EARLY,
        ACTIVE,
        DOWN,
    }

    enum JumpState
    {
        NONE, // Call has not been jumped.
        STARTED, // Call jump started.
    }

    /**
     * Only STARTED changes behaviour: it keeps the video button visually disabled.
     */
    enum VideoState
    {
        NONE,
        STARTED,
        DONE,
    }

    /**
     * Returns the flag cached by the last update(). Being protected, subclasses can override it to
     * change whether the video button is collected.
     */
    protected boolean isVideoAllowed() {
        return mVideoCallAllowed;
    }

    /**
     * The switch button is collected when either call jump or push-to-cell is permitted, as cached
     * at the last update().
     */
    protected boolean isSwitchAllowed() {
        return mCallJumpAllowed || mPushToCellAllowed;
    }
}
