package com.cysadex.call.frontend;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysadex.cp.Gamma.R;

/**
 * Custom view for DTMF button. Displays a DTMF number and text.
 */

public class DTMFButtonView extends LinearLayout
{
    // text displayed by the DTMF button
    private String mNumberText;

    public DTMFButtonView (Context context)
    {
        super(context);
        // This constructor reads no XML attributes, so both labels stay unset and getNumberText()
        // returns null.
        init();
    }

    public DTMFButtonView (Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The layout must be inflated before the findViewById calls below, or they return null.
        init();

        // load attributes from XML
        TypedArray a = context.obtainStyledAttributes(attrs,
                                                      R.styleable.DTMFButtonView);
        // Either attribute may be absent from the XML, in which case null is stored and shown.
        String numberText = a.getString(R.styleable.DTMFButtonView_numberText);
        String bigText = a.getString(R.styleable.DTMFButtonView_bigText);

        // set the text view values
        TextView dialpadText = (TextView) findViewById(R.id.ctd_button_number);
        dialpadText.setText(numberText);
        TextView bigTextView = (TextView) findViewById(R.id.ctd_button_text);
        bigTextView.setText(bigText);

        // Save the Dialpad Number.
        mNumberText = numberText;
        // The TypedArray is recycled after the last read and must not be used after this.
        a.recycle();
    }

    private void init()
    {
        inflate(getContext(), R.layout.in_call_dtmf_btn,
                this);
    }

    /**
     * Get the number text displayed by the button.
     */

    public String getNumberText ()
    {
        return mNumberText;
    }
}
