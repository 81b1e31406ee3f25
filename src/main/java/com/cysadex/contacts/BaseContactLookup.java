/*
 * Resolves a phone number to a display name off the main thread, filling the
 * AbstractContactDetails the caller passed in. It then hands that object back through
 * updateContactDetails on the main thread. execute takes the number and, optionally, a caller ID.
 * The name comes from a contact match if there is one, then from the caller ID, then from the
 * display form of the number.
 */
package com.cysadex.contacts;

import android.content.Context;
import android.os.AsyncTask;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.List;

import org.koin.java.KoinJavaComponent;

public class BaseContactLookup extends AsyncTask<String, Void, AbstractContactDetails> {

    private final Context mContext;
    private final boolean mFormatE164;
    private final AbstractContactDetails mResult;
    private static final Logger sLog = new Logger(BaseContactLookup.class);
    private final CommPortalPhoneNumberUtil mFormatter;
    private final ContactNumberUtils mContactNumberUtils;
    private final ContactDisplayUtils mContactDisplayUtils;

    public BaseContactLookup(Context ctx, AbstractContactDetails result) {
        this(ctx, result, false);
    }

    /**
     * formatE164 is passed unchanged to namesFromNumber.
     */
    public BaseContactLookup(Context ctx, AbstractContactDetails result, boolean formatE164) {
        sLog.d("BaseContactLookup");
        mContext = ctx;
        mResult = result;
        mFormatE164 = formatE164;
        mFormatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);
        mContactNumberUtils = KoinJavaComponent.get(ContactNumberUtils.class);
        mContactDisplayUtils = KoinJavaComponent.get(ContactDisplayUtils.class);
    }

    @Override
    protected AbstractContactDetails doInBackground(String... params) {
        sLog.d("doInBackground");
        // params[0] is required; params[1] is an optional caller ID.
        String number = params[0];
        String callerId = (params.length > 1 ? params[1] : null);

        // The raw number is recorded first, even when it is null or empty.
        mResult.mUnformattedNumber = number;
        if ((number != null) && (number.length() > 0)) {
            /*
             * Look up the number in the contacts
             */
            List<ContactNameNumber> matches =
                mContactNumberUtils.namesFromNumber(number, mFormatE164);

            if (!matches.isEmpty()) {
                // Only the first match's ID is kept, but the name is built from all the matches.
                mResult.mId = matches.get(0).getContactId();
            }

            mResult.mName = mContactDisplayUtils.getContactNameDisplayString(matches);

            // Example: no match and caller ID "Reception" gives mName "Reception" and mNumber as
            // the display form; with no caller ID, mName is the display form and mNumber is not
            // set here.
            if (Strings.isEmpty(mResult.mName)) {
                /*
                 * Didn't find a contact - check the caller_id
                 */
                sLog.d("Didn't find contact for number ", number, " in database");
                if (!Strings.isEmpty(callerId)) {
                    sLog.d("Using default name");
                    mResult.mName = callerId;
                    mResult.mNumber = mFormatter.formatNumberToDisplay(number);
                } else {
                    sLog.d("Using number");
                    mResult.mName = mFormatter.formatNumberToDisplay(number);
                }
            }

        } else {
            // A null or empty number takes the caller ID as the name, which may itself be null.
            sLog.d("Use default name: ", callerId);
            // No number, so just use the supplied default name
            mResult.mName = callerId;
        }

        return mResult;
    }

    @Override
    protected void onPostExecute(AbstractContactDetails result) {
        sLog.d("onPostExecute");
        // AsyncTask runs this on the main thread, so updateContactDetails can touch the UI.
        result.updateContactDetails(mContext);
    }

}
