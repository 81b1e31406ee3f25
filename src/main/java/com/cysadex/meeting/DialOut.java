package com.cysadex.meeting;

import androidx.annotation.NonNull;

/**
 * Represents the status of an active dial-out to a phone number.
 */
public class DialOut
{
    // IDLE is the initial state of the DialOut
    String mNumber;
    String mDisplayName;
    DialOutState mState;

    /**
     * <p>
     * Creates a {@code DialOut} representing the status of an active dial-out to a given
     * callee. The initial state is {@link DialOutState#IDLE}
     * </p>
     *
     * @param number The number of the callee
     * @param displayName The human-readable callee name
     */
    DialOut(@NonNull String number, @NonNull String displayName)
    {
        // @NonNull is not enforced at runtime. A null or empty number or name throws
        // IllegalArgumentException here.
        if (number == null || number.length() == 0 || displayName == null || displayName.length() == 0)
        {
            throw new IllegalArgumentException("Number and display name must be non-empty");
        }

        mNumber = number;
        mDisplayName = displayName;
        mState = DialOutState.IDLE;
    }

    /**
     * @return The number of the callee of the active dial-out
     */
    public String getNumber()
    {
        return mNumber;
    }

    /**
     * @return The human-readable name of the callee of the active dial-out
     */
    public String getDisplayName()
    {
        return mDisplayName;
    }

    /**
     * @return The current state of the active dial-out
     */
    public DialOutState getState()
    {
        return mState;
    }

    /**
     * Internal method to set the current state
     * @param state The new state of the DialOut
     */
    void setState(DialOutState state)
    {
        // Package-private, so only this package changes the state. Transitions are not checked.
        mState = state;
    }
}
