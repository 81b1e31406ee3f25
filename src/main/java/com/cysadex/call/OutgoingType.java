package com.cysadex.call;

import android.content.Context;

import com.cysadex.common.frontend.LoggedInHelper;
import com.cysadex.cp.Gamma.R;

import java.util.Arrays;
import java.util.List;

/**
 * How an outgoing call is placed. The ordinal is stored in the mailbox database (column
 * outgoing_type), so constants must only ever be added at the end.
 */
public enum OutgoingType
{
    VOIP(R.string.outgoing_type_voip, R.string.outgoing_type_voip_dialer, "VoIP"),
    CTD(R.string.outgoing_type_ctd, R.string.outgoing_type_ctd_dialer, "CTD"),
    MOBILE(R.string.outgoing_type_mobile, R.string.outgoing_type_mobile_dialer, "Mobile"),
    ASK(R.string.outgoing_type_ask, R.string.outgoing_type_ask_dialer, "Ask");

    /** The types the user can choose between, most important first. */
    public static final List<OutgoingType> IMPORTANCE_ORDER = Arrays.asList(VOIP, CTD, MOBILE);

    private final int mFriendlyNameId;
    private final int mDialerNameId;
    private final String mCallWithAnalytic;

    OutgoingType(int friendlyNameId, int dialerNameId, String callWithAnalytic)
    {
        mFriendlyNameId = friendlyNameId;
        mDialerNameId = dialerNameId;
        mCallWithAnalytic = callWithAnalytic;
    }

    /**
     * Whether the user may place a call this way. VoIP and call-me-back depend on the account;
     * a mobile call is always possible; ASK is not a way of placing a call in itself.
     */
    public boolean isAllowed(boolean voipAllowed, boolean ctdAllowed)
    {
        switch (this)
        {
            case VOIP:
                return voipAllowed;
            case CTD:
                return ctdAllowed;
            case MOBILE:
                return true;
            default:
                return false;
        }
    }

    /** The number of ways the user may place a call. */
    public static int countOutgoingTypes(boolean voipAllowed, boolean ctdAllowed)
    {
        int count = 0;
        for (OutgoingType type : IMPORTANCE_ORDER)
        {
            if (type.isAllowed(voipAllowed, ctdAllowed))
            {
                count++;
            }
        }
        return count;
    }

    public String getFriendlyName(Context context)
    {
        return context.getString(mFriendlyNameId);
    }

    /**
     * Whether a call placed this way can go through now. A VoIP call needs the SIP service, a
     * call-me-back call needs the server; either shows a toast when it can't. A mobile call, or
     * the choice itself, always can.
     */
    public boolean canCallCurrentlyComplete(LoggedInHelper loggedInHelper)
    {
        switch (this)
        {
            case VOIP:
                return loggedInHelper.checkCfsActionCanComplete(R.string.error_toast_preamble_call);
            case CTD:
                return loggedInHelper.checkEasActionCanComplete(R.string.error_toast_preamble_call);
            default:
                return true;
        }
    }

    public String getCallWithAnalytic()
    {
        return mCallWithAnalytic;
    }

    /**
     * The line shown above the dialer: how the call will be placed. formattedNumber is the
     * account's own number; ctdSourceName is the phone that call-me-back rings first, if set.
     */
    public String getDialerName(Context context, String formattedNumber, String ctdSourceName)
    {
        String source = (this == CTD && ctdSourceName != null) ? ctdSourceName : formattedNumber;
        return context.getString(mDialerNameId, source);
    }
}
