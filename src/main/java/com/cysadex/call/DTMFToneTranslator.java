package com.cysadex.call;

import android.media.ToneGenerator;

/**
 * Translates between our DTMF values and the Android API.
 */
public class DTMFToneTranslator
{

    private DTMFToneTranslator() {
    }

    /**
     * Translate from a string representing a digit to the value that android media player expects
     * for sending a DTMF tone.
     */
    public static int digitToToneType(String digitAsString)
    {
        // Digits map to their numeric value, '#' to 11 and anything else to 10.
        int res = 0;
        char c = digitAsString.charAt(0);
        if (c >= '0' && c <= '9')
        {
            res += c;
            res -= '0';
        }
        else
        {
            if (c == '#')
            {
                res = ToneGenerator.TONE_DTMF_P;
            }
            else
            {
                res = ToneGenerator.TONE_DTMF_S;
            }
        }
        return res;
    }

    public static int digitToToneType(int digit)
    {
        return digit;
    }

}
