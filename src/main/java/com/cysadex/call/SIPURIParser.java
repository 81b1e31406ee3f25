package com.cysadex.call;

import android.content.Context;
import android.net.Uri;

import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

// Parse the name and number from a SIP URI.
public class SIPURIParser
{
    private final String mDisplayName;
    private String mNumber;

    private static final Logger sLog = new Logger(SIPURIParser.class);

    public SIPURIParser(Context context, String uri)
    {
        if (uri == null)
        {
            mNumber = context.getString(R.string.unknown_contact);
            mDisplayName = null;
            return;
        }

        if (uri.startsWith("\""))
        {
            // "Display Name" <5550100#1234;junk@host.example>
            // Use the last quote character to permit a quote character in the name
            mDisplayName = uri.substring(1, uri.lastIndexOf('\"')).replaceAll("\\\\([\\\\|\"])", "$1");
            uri = uri.substring(uri.lastIndexOf('<'), uri.lastIndexOf('>'));
        }
        else
        {
            mDisplayName = null;
        }

        int end = uri.indexOf('@');
        if (end == -1)
        {
            end = uri.length();
        }

        mNumber = Uri.decode(uri.substring(uri.indexOf(':') + 1, end));
        // Remove any non-dialable characters.
        mNumber = mNumber.replaceAll("[^0-9#*+]+", "");

        if (mNumber.length() == 0)
        {
            // If there are no dialable characters, don't show a blank or unknown fields.
            mNumber = null;
        }

        sLog.d("Uri ", uri);
        sLog.d("Display name ", mDisplayName);
        sLog.d("Number ", mNumber);
    }

    /**
     * @return the display name of the contact in the SIP URI or null if the
     * uri contains no display name.
     */
    public String getDisplayName()
    {
        return mDisplayName;
    }

    /**
     * @return the phone number from the SIP URI, or null if the SIP URI does
     * not contain a phone number.
     */
    public String getNumber()
    {
        return mNumber;
    }
}
