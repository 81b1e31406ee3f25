/*
 * Holds a looked-up number, display name, contact ID and raw number; subclasses apply them in
 * updateContactDetails.
 */
package com.cysadex.contacts;

import android.content.Context;

public abstract class AbstractContactDetails {

    public String mNumber;
    public boolean mReportUnknownContact;
    public String mName;
    public Long mId;
    public String mUnformattedNumber;

    public abstract void updateContactDetails(Context context);
}
