package com.cysadex.call;

import android.telephony.PhoneNumberUtils;

import com.cysadex.log.Logger;

/**
 * Implements the post-dial sequence for dialling extension codes.
 */
public class PostDial
{
    private final String mDigits;
    private int mPosition;
    private String mNextDtmf;

    private static final Logger sLog = new Logger(PostDial.class);

    /**
     * Actions required to go through the post-dial sequence.
     */
    public enum NextAction
    {
        WAIT,    // A wait character (w, W or ;)
        PAUSE,   // Any other post-dial start character
        DIAL,    // A sequence of dialable digits
        SKIP,    // Ignore this character
        END      // End of digits - no action
    };

    /**
     * Initializes the PostDial state machine for a new dialling sequence.
     * @param digits the extension string to be dialled.
     */
    public PostDial(String digits)
    {
        mDigits = digits;
    }

    /**
     * Work out what type of digit the given character is.
     * Doesn't change the state machine; used internally by
     * {@link #getNextAction()}.
     */
    private NextAction classifyDigit(char digit)
    {
        sLog.v("classifyDigit ", digit);
        if (PhoneNumberUtils.isReallyDialable(digit))
        {
            sLog.v("Digit is dial ");
            return NextAction.DIAL;
        }

        if (PhoneNumberUtils.isStartsPostDial(digit))
        {
            if (digit == 'w' || digit == 'W' || digit == ';')
            {
                sLog.v("Digit is wait");
                return NextAction.WAIT;
            }

            sLog.v("Digit is pause");
            return NextAction.PAUSE;
        }

        sLog.v("Digit is skip");
        return NextAction.SKIP;
    }

    /**
     * Find the next action and advance the state machine.
     * <p/>
     * Pauses and waits will cause the dialling of any preceding
     * digits to stop, until the pause or wait has been dealt with. In
     * order to support this, if the result is DIAL, then the next contiguous
     * string of dialable digits is returned by {@link #getAndResetNextDtmf()}.
     *
     * @return the next operation required to advance through the post_dial
     * sequence.
     */
    public NextAction getNextAction()
    {
        NextAction nextAction;
        StringBuffer nextDialStr = null;

        try
        {
            // Loop over all of the digit characters in the starting digit string
            while (true)
            {
                char digit = mDigits.charAt(mPosition++);

                nextAction = classifyDigit(digit);
                switch (nextAction)
                {
                case WAIT:
                    if (null != nextDialStr)
                    {
                        // Return the previous action and post_wait
                        // Don't advance to the next digit, by going back by one
                        mPosition--;

                        // Set the next Dialling Digit String
                        mNextDtmf = nextDialStr.toString();
                        return NextAction.DIAL;
                    }
                    return NextAction.WAIT;
                case PAUSE:
                    if (null != nextDialStr)
                    {
                        // Return the previous action and post_wait
                        // Don't advance to the next digit, by going back by one
                        mPosition--;

                        // Set the next Dialling Digit String
                        mNextDtmf = nextDialStr.toString();
                        return NextAction.DIAL;
                    }
                    return NextAction.PAUSE;
                case DIAL:
                    if (null == nextDialStr)
                    {
                        nextDialStr = new StringBuffer();
                    }
                    nextDialStr.append(digit);
                    break;
                case SKIP:
                    // Ignore the digit and carry on
                    break;
                default:
                    break;
                }
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            // End of the digits to be dialled
            mPosition = mDigits.length();
            if (null != nextDialStr)
            {
                // Set the next Dialling Digit String
                mNextDtmf = nextDialStr.toString();

                // Return a 'Dial' to this group of digit characters
                return NextAction.DIAL;
            }

            return NextAction.END;
        }
    }

    /**
     * Returns the next dtmf to be dialled, and clears the internal value, so
     * that {@link #getAndResetNextDtmf()}} will return null next time until
     * {@link #mNextDtmf} is reset by {@link #getNextAction()}.
     *
     * @return the contiguous set of dialable digits from the last dial
     * action.
     */
    public String getAndResetNextDtmf()
    {
        String retVal = mNextDtmf;
        mNextDtmf = null;

        return retVal;
    }

    /**
     * Returns the remaining digits that have yet to be dialled.
     */
    public String getRemaining()
    {
        return mDigits.substring(mPosition);
    }

    public boolean isStarted()
    {
        return mPosition != 0;
    }

    /**
     * Returns the digits that were set when this object was constructed.
     */
    public String get()
    {
        return mDigits;
    }
}
