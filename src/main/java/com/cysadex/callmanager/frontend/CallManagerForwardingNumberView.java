/*
 * Shows a settings row with a title and the current forwarding number. setSummary shows the number
 * or hides the summary, and setEnabled passes the enabled state to both text views through
 * ViewUtils.
 */
package com.cysadex.callmanager.frontend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysadex.cp.Gamma.R;
import com.cysadex.util.Strings;
import com.cysadex.util.frontend.ViewUtils;

/**
 * This view displays the settings row with the label "Forwarding number:" followed 
 * by the current forwarding number.
 */
public class CallManagerForwardingNumberView extends LinearLayout {
    public String mForwardingNumber;
    private final TextView mTitle;
    private final TextView mSummary;

    public CallManagerForwardingNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.call_manager_forwarding_number, this, true);
        mTitle = (TextView) v.findViewById(R.id.forwarding_number_title);
        mSummary = (TextView) v.findViewById(R.id.forwarding_number_summary);
    }

    /**
     * Disable/renable this whole control
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        ViewUtils.changeVisualAppearance(getContext(), enabled, mTitle, mSummary, null);
    }


    public void setSummary(String forwardingNumber) {
        if (!Strings.isEmpty(forwardingNumber))
        {
            mSummary.setText(forwardingNumber);
            mSummary.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the summary's space, unlike GONE, so the row does not shrink. The
            // old text stays set but unseen until a non-empty number is shown.
            mSummary.setVisibility(View.INVISIBLE);
        }
    }
}
