/*
 * Receives the integer result of a call pull or push and turns it into a CallJumpStatus by
 * ordinal. If the map given at construction has an entry for that status, it shows a long toast,
 * then calls onSuccess or onFailure. The two static tables hold the pull and push messages, and a
 * subclass passes one of them in and overrides the hooks. The toast is always shown before the
 * hook runs, and the hook runs whether or not a toast was shown.
 */
package com.cysadex.calljump.frontend;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.cysadex.calljump.CallJumpCallback.CallJumpStatus;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

import java.util.EnumMap;
import java.util.Map;

/**
 * Base ResultReceiver for common touch points of pushing or pulling calls.
 * Currently responsible for looking up the toast to display for the general
 * failure cases.
 */
public abstract class CallJumpResultReceiver extends ResultReceiver
{
    private static final Logger sLog = new Logger(CallJumpResultReceiver.class);

    /**
     * The pull and push tables share the network, no-call and not-supported strings but use their
     * own strings for the failed, invalid-target and in-progress cases. EXISTING and
     * FEATURE_ALREADY_SET map to the same in-progress string.
     */
    public static final EnumMap<CallJumpStatus, Integer> CALL_PULL_RESULT_TOASTS =
            new EnumMap<CallJumpStatus, Integer>(CallJumpStatus.class);
    public static final EnumMap<CallJumpStatus, Integer> CALL_PUSH_RESULT_TOASTS =
            new EnumMap<CallJumpStatus, Integer>(CallJumpStatus.class);
    /**
     * Both maps are filled once when the class loads. SUCCESS has no entry in either, so a success
     * never shows a toast from these tables.
     */
    static
    {
        CALL_PULL_RESULT_TOASTS.put(
                CallJumpStatus.NO_RESPONSE, R.string.call_jump_network_error);
        CALL_PULL_RESULT_TOASTS.put(
                CallJumpStatus.NO_CALL, R.string.call_jump_no_call_error);
        CALL_PULL_RESULT_TOASTS.put(
                CallJumpStatus.FAILED, R.string.call_pull_failed_error);
        CALL_PULL_RESULT_TOASTS.put(
                CallJumpStatus.EXISTING, R.string.call_pull_already_in_progress);
        CALL_PULL_RESULT_TOASTS.put(
                CallJumpStatus.NETWORK, R.string.call_jump_network_error);
        CALL_PULL_RESULT_TOASTS.put(
                CallJumpStatus.INVALID_TARGET, R.string.call_pull_invalid_target);
        CALL_PULL_RESULT_TOASTS.put(
                CallJumpStatus.FEATURE_ALREADY_SET, R.string.call_pull_already_in_progress);
        CALL_PULL_RESULT_TOASTS.put(
                CallJumpStatus.SERVICE_NOT_SUPPORTED, R.string.call_jump_not_supported);

        CALL_PUSH_RESULT_TOASTS.put(
                CallJumpStatus.NO_RESPONSE, R.string.call_jump_network_error);
        CALL_PUSH_RESULT_TOASTS.put(
                CallJumpStatus.NO_CALL, R.string.call_jump_no_call_error);
        CALL_PUSH_RESULT_TOASTS.put(
                CallJumpStatus.FAILED, R.string.call_push_failed_error);
        CALL_PUSH_RESULT_TOASTS.put(
                CallJumpStatus.EXISTING, R.string.call_push_already_in_progress);
        CALL_PUSH_RESULT_TOASTS.put(
                CallJumpStatus.NETWORK, R.string.call_jump_network_error);
        CALL_PUSH_RESULT_TOASTS.put(
                CallJumpStatus.INVALID_TARGET, R.string.call_push_invalid_target);
        CALL_PUSH_RESULT_TOASTS.put(
                CallJumpStatus.FEATURE_ALREADY_SET, R.string.call_push_already_in_progress);
        CALL_PUSH_RESULT_TOASTS.put(
                CallJumpStatus.SERVICE_NOT_SUPPORTED, R.string.call_jump_not_supported);
    }

    /**
     * Holds the caller's map by reference and reads it on each result.
     */
    private final Map<CallJumpStatus, Integer> mResultToasts;
    private final ToastDisplayer               mToastDisplayer;

    public CallJumpResultReceiver(
            Handler handler, ToastDisplayer toastDisplayer,
            Map<CallJumpStatus, Integer> resultToasts)
    {
        super(handler);
        mResultToasts = resultToasts;
        mToastDisplayer = toastDisplayer;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData)
    {
        sLog.d("CallJump result received: ", Integer.valueOf(resultCode));
        // resultCode must be a CallJumpStatus ordinal, so code 0 gives the first declared
        // constant. Any value outside 0 to values().length - 1 throws
        // ArrayIndexOutOfBoundsException.
        CallJumpStatus result = CallJumpStatus.values()[resultCode];
        sLog.d("Maps to CallJumpStatus: ", result);

        if (mResultToasts.containsKey(result))
        {
            sLog.d("Showing an error toast");
            mToastDisplayer.showToast(mResultToasts.get(result), Toast.LENGTH_LONG);
        }

        // Every status other than SUCCESS goes to onFailure, including statuses that had no toast.
        if (result == CallJumpStatus.SUCCESS)
        {
            onSuccess();
        }
        else
        {
            onFailure(result);
        }
    }

    /**
     * Empty by default; a subclass overrides it to act after a successful jump.
     */
    protected void onSuccess()
    {
    }

    /**
     * Empty by default; it receives the decoded status after any toast is already showing.
     */
    protected void onFailure(CallJumpStatus result)
    {
    }
}
