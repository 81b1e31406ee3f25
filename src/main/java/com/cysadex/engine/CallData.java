package com.cysadex.engine;

import com.cysadex.log.Logger;

/**
 * Information for UI about the current call's target.
 */
public abstract class CallData {
    private static final Logger sLog = new Logger(CallData.class);

    /**
     * Number originally asked to call
     */
    private String mTargetNumber;

    /**
     * ID of the call
     */
    protected String mCallId;

    /**
     * Getter for mTargetNumber
     * @return mTargetNumber
     */
    public String getTargetNumber() {
        // Each getter and setter call logs the value, including the target number.
        sLog.d("call target is ", mTargetNumber);
        return mTargetNumber;
    }

    /**
     * Setter for mTargetNumber
     * @param number new number
     */
    public void setTargetNumber(String number) {
        sLog.d("set call target ", number);
        mTargetNumber = number;
    }

    /**
     * Setter for mCallId
     * @param callId new ID
     */
    public void setCallId(String callId) {
        sLog.d("set call ID: ", callId);
        mCallId = callId;
    }

    /**
     * Getter for mCallId
     * @return mCallId
     */
    public String getCallId() {
        sLog.d("call ID is ", mCallId);
        return mCallId;
    }

    /**
     * Clear this info.
     */
    public void clear() {
        // Both fields return null from their getters until set again.
        sLog.d("clear");
        mTargetNumber = null;
        mCallId = null;
    }
}
