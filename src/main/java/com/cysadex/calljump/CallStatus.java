package com.cysadex.calljump;

import android.os.Parcel;
import android.os.Parcelable;

import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;

/**
 * Class representing the status for a particular call.
 */
public class CallStatus implements Parcelable, Comparable<CallStatus>
{
    private static final Logger sLog         = new Logger(CallStatus.class);

    public enum CallType
    {
        LIVE_MESSAGE_SCREENING,
        NORMAL
    }

    public enum CallState
    {
        RINGING,
        NOT_RINGING,
        CONNECTED,
        DISCONNECTED
    }

    public final String     callId;
    public final CallType   callType;
    public final CallState  callState;
    public final String     remoteNumber;
    public final String     remoteName;

    /**
     * Construct a CallStatus from the provided data.
     */
    public CallStatus( String callId, CallType callType, CallState callState, String remoteNumber, String remoteName)
    {
        this.callId = callId;
        this.callType = callType;
        this.callState = callState;
        this.remoteName = remoteName;
        this.remoteNumber = remoteNumber;
    }

    /**
     * Fields must be read in the same order writeToParcel writes them: id, type ordinal, state
     * ordinal, number, name. Enums travel as ordinals, so reordering CallType or CallState
     * constants changes the meaning of parcelled values. An out-of-range ordinal throws
     * ArrayIndexOutOfBoundsException.
     */
    public CallStatus(Parcel in)
    {
        this.callId = in.readString();
        this.callType = CallType.values()[in.readInt()];
        this.callState = CallState.values()[in.readInt()];
        this.remoteNumber = in.readString();
        this.remoteName = in.readString();
    }

    @Override
    public String toString()
    {
        // Only the name goes through LogHasher.logHasher. The id, type, state and number are
        // logged as they are.
        return "Call Status: id: " + callId +
                ", type: " + callType +
                ", state: " + callState +
                ", number: " + remoteNumber +
                ", name: " + LogHasher.logHasher(remoteName);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int arg1)
    {
        dest.writeString(callId);
        dest.writeInt(callType.ordinal());
        dest.writeInt(callState.ordinal());
        dest.writeString(remoteNumber);
        dest.writeString(remoteName);
    }

    /**
     * Compares this object to the specified object to determine their relative ordering.
     * 
     * @param another the object to compare to this instance.
     * 
     * @return a negative integer if this instance is less than {@code
     * another}; a positive integer if this instance is greater than
     * {@code another}; 0 if this instance has the same order as {@code
     * another}.
     */
    @Override
    public int compareTo(CallStatus another)
    {
        sLog.d("compareTo");
        int comparisonResult;
        // Precedence is id, then state, then type, then name, then number. Enum compareTo follows
        // declaration order, so RINGING < NOT_RINGING < CONNECTED < DISCONNECTED. The string
        // fields that are reached must be non-null on both sides.
        comparisonResult = this.callId.compareTo(another.callId);
        if (0 == comparisonResult)
        {
            sLog.d("IDs are equal");
            comparisonResult = this.callState.compareTo(another.callState);
        }
        if (0 == comparisonResult)
        {
            sLog.d("call states are equal");
            comparisonResult = this.callType.compareTo(another.callType);
        }
        if (0 == comparisonResult)
        {
            sLog.d("call types are equal");
            comparisonResult = this.remoteName.compareTo(another.remoteName);
        }
        if (0 == comparisonResult)
        {
            sLog.d("remote names are equal");
            comparisonResult = this.remoteNumber.compareTo(another.remoteNumber);
        }
        sLog.d("returning ", Integer.valueOf(comparisonResult));
        return comparisonResult;
    }

    @Override
    public boolean equals(Object o)
    {
        sLog.d("equals");
        sLog.v("this is:  ", this.toString());
        if (o == null)
        {
            sLog.d("other is null");
            return false;
        }
        else
        {
            sLog.v("other is: ", o.toString());
        }
        if (this == o)
        {
            sLog.d("other is this object too");
            return true;
        }
        if (! (o instanceof CallStatus))
        {
            sLog.d("other not a CallStatus");
            return false;
        }
        // Equality means a compareTo result of 0, so equals and the ordering always agree.
        return (0 == this.compareTo((CallStatus)o));
    }

    @Override
    public int hashCode()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances from the parcel.
     */
    public static final Parcelable.Creator<CallStatus> CREATOR = new Parcelable.Creator<CallStatus>() {
        @Override
        public CallStatus createFromParcel(Parcel in) {
            return new CallStatus(in);
        }

        @Override
        public CallStatus[] newArray(int size) {
            return new CallStatus[size];
        }
    };

    /**
     * Looks at a call status array passed in the parcel format and returns
     * a single call status using the following rules.
     * If there is zero or one connected call, the returned value is that call, if any.
     * If there is more than one call in a connected state, no value is returned.
     * 
     * @param crapParcel
     *            array from which to consider all the calls in a connected state
     * 
     * @return null or single active (connected) call status
     */
    public static CallStatus fetchActiveCallFromParcel(
            Parcelable[] crapParcel)
    {
        sLog.d("fetchActiveCallFromParcel");
        CallStatus connectedCall = null;
        // A null array gives null, the same as having no connected call.
        if ( null == crapParcel )
        {
            return connectedCall;
        }
        for ( Parcelable crap : crapParcel )
        {
            // Every element must be a CallStatus, or a ClassCastException is thrown.
            final CallStatus call = (CallStatus) crap;
            if ( CallStatus.CallState.CONNECTED == call.callState )
            {
                if ( null == connectedCall )
                {
                    // Only interested in one connected call
                    sLog.i("Found first connected call");
                    connectedCall = call;
                }
                else
                {
                    // we have more than one connected call object ignore
                    // whole list (leave connectedCall null)
                    sLog.i("Multiple connected calls");
                    // Returns at the second connected call without scanning the rest. Examples:
                    // [RINGING, CONNECTED] gives the connected call; [CONNECTED, CONNECTED] gives
                    // null; an empty array gives null.
                    return null;
                }
            }
        }
        return connectedCall;
    }
}
