/*
 * Selects the child status row that matches a SimpleICM profile and deselects the rest, comparing
 * the profile's enum name with each row's profile name.
 */
package com.cysadex.callmanager.frontend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.cysadex.callmanager.SimpleICM;
import com.cysadex.log.Logger;

public class CallManagerStateSelector extends LinearLayout
{
    private final static Logger sLog = new Logger(CallManagerStateSelector.class);

    public CallManagerStateSelector(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setCorrectSelection(SimpleICM.SimpleICMProfile profile)
    {
        sLog.d("Setting selection to ", profile.name());
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);

            // Children of other types are skipped and keep their selection state.
            if (child instanceof CallManagerStatusRowNotTinted)
            {
                CallManagerStatusRowNotTinted aChild = (CallManagerStatusRowNotTinted) child;
                // The match is an exact, case-sensitive string comparison with the enum name. If
                // no row matches, every row ends up deselected, and more than one row is selected
                // if several share the name.
                if (profile.name().equals(aChild.getProfileName()))
                {
                    sLog.d("Set View corresponding to ", profile.name(), " to be selected");
                    aChild.setSelected(true);
                }
                else
                {
                    aChild.setSelected(false);
                }
            }

        }
    }
}
