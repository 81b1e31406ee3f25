/*
 * Extends the engine's per-call data with one extra string, the target alert info, which the
 * setter stores and the getter returns unchanged; clear defers to the parent class.
 */
package com.cysadex.calljump;

import com.cysadex.engine.CallData;
import com.cysadex.log.Logger;

/**
 * Object to store the data about the current transfer.
 */
public class CallJumpData extends CallData
{
    private static final Logger sLog = new Logger(CallJumpData.class);
    
    /**
     * Null until setTargetAlertInfo is called; the setter accepts null and stores it as is.
     */
    private String             mTargetAlertInfo;

    public CallJumpData()
    {
        sLog.d( "Constructing empty CallJumpData");
    }

    @Override
    public void clear()
    {
        sLog.d("clear");
        super.clear();
    }

    public String getTargetAlertInfo()
    {
        sLog.d("call target alert info is ", super.mCallId);
        return mTargetAlertInfo;
    }

    public void setTargetAlertInfo( String callTargetAlertInfo )
    {
        sLog.d("setTargetAlertInfo: ", callTargetAlertInfo);
        mTargetAlertInfo = callTargetAlertInfo;
    }
}
