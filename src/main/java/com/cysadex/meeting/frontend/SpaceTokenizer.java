package com.cysadex.meeting.frontend;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

/**
 * Splits the recipients typed into a field at spaces, and ends each completed one with a space.
 */
public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer
{
    @Override
    public int findTokenStart(CharSequence text, int cursor)
    {
        int i = cursor;
        while (i > 0 && text.charAt(i - 1) != ' ')
        {
            i--;
        }
        return i;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor)
    {
        int i = cursor;
        int len = text.length();
        while (i < len && text.charAt(i) != ' ')
        {
            i++;
        }
        return i;
    }

    @Override
    public CharSequence terminateToken(CharSequence text)
    {
        int i = text.length();
        if (i > 0 && text.charAt(i - 1) == ' ')
        {
            return text;
        }
        if (text instanceof Spanned)
        {
            // Keep any spans, such as the recipient's chip, on the terminated token.
            SpannableString sp = new SpannableString(text + " ");
            TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
            return sp;
        }
        return text + " ";
    }
}
