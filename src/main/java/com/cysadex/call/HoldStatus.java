package com.cysadex.call;

import android.content.Context;

import com.cysadex.common.BrandingUtils;
import com.cysadex.cp.Gamma.R;

import org.koin.java.KoinJavaComponent;

/**
 * Types of hold/call-waiting supported in the app.
 *
 */
public enum HoldStatus
{
    /** Not held, call is active. */
    ACTIVE           (true),

    /** On hold because user picked up or made a new cell-call. */
    HELD_CELL        (false)
    {
        @Override
        public String getToastString(Context context)
        {
            return context.getString(R.string.call_voip_override,
                                     KoinJavaComponent.get(BrandingUtils.class).getName());
        }
    },

    /** On hold because user picked up or made a new VoIP call. */
    HELD_VOIP        (false),

    /** On hold because user deliberately placed on hold. */
    HELD_USER        (false),
    /** A held call when user was on the dialer screen. Can be returned
     * from or dropped later. */
    HELD_USER_BACKGROUND (false),

    ACTIVE_THREE_WAY (true);

    private final boolean mActive;

    private HoldStatus(boolean active)
    {
        mActive = active;
    }

    /**
     * Does the hold status imply a held state?
     */
    public boolean isHeld()
    {
        return !mActive;
    }

    /**
     * If this hold status merits a toast, returns the text to show in the
     * toast, otherwise null.
     */
    public String getToastString(Context context)
    {
        return null;
    }
}
