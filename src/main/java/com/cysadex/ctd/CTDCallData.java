/*
 * Holds the state of one click-to-dial call on top of the inherited CallData fields: the source
 * number, an integer status code and an abort flag. A call counts as live only while the inherited
 * mCallId is set and the abort flag is down. clear sets the abort flag, so a cleared object
 * reports no call in progress. The KickData callback it returns ignores both success and failure.
 */
package com.cysadex.ctd;

import androidx.annotation.Nullable;

import com.cysadex.engine.CallData;
import com.cysadex.engine.KickData;
import com.cysadex.log.Logger;

/**
 * Describes the current state and information about an in-progress
 * CTD call.
 */
public class CTDCallData extends CallData implements KickData {
    private static final Logger sLog = new Logger(CTDCallData.class);

    private String mSourceNumber;  // Phone number for user's source phone
    private int mStatus;        // Identifies current status of call
    private boolean mAbortCall; // Indicates if call has terminated prematurely

    public CTDCallData() {
        sLog.d("Constructing empty CTDCallData");
    }

    public int getStatus() {
        sLog.d("CTD call status is ", mStatus);
        return mStatus;
    }

    public void setStatus(int status) {
        sLog.d("set CTD call status ", status);
        mStatus = status;
    }

    public void setAbortCall(boolean abortStatus) {
        sLog.d("set abort CTD call ", abortStatus);
        mAbortCall = abortStatus;
    }

    public boolean isCallAborting() {
        sLog.d("CTD call aborted: ", mAbortCall);
        return mAbortCall;
    }

    /**
     * For example, a call id of "abc" with abort false gives true, while the same object after
     * clear gives false.
     */
    public boolean inProgress() {
        boolean in_progress = true;

        if (mCallId == null || mAbortCall) {
            in_progress = false;
            sLog.d("no call in progress");
        } else {
            sLog.d("call is in progress");
            sLog.v("call ID: ", mCallId, " abort state: ", mAbortCall);
        }

        return in_progress;
    }

    @Override
    public void clear() {
        sLog.d("clear");
        super.clear();
        mSourceNumber = null;
        mStatus = 0;
        mAbortCall = true;
    }

    public String getSourceNumber() {
        sLog.d("CTD call source is ", mSourceNumber);
        return mSourceNumber;
    }

    public void setSourceNumber(String number) {
        sLog.d("set CTD call source ", number);
        mSourceNumber = number;
    }

    @Override
    public KickCallback getCallback() {
        return new KickCallback() {
            @Override
            public void onSuccess() {
                // We don't require any action here
            }

            @Override
            public void onFailure(@Nullable String reason) {
                // We don't require any action here
            }
        };
    }
}
