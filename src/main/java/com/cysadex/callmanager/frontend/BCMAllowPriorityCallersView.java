package com.cysadex.callmanager.frontend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysadex.common.compat.Compat;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

/**
 * This view displays the check box with the text "Allow Priority Callers".
 */
public class BCMAllowPriorityCallersView extends LinearLayout implements View.OnClickListener {

	private final TextView mTitle;
    private final CheckBox mCheckbox;
    
    private final static Logger sLog = new Logger(BCMAllowPriorityCallersView.class);

	public BCMAllowPriorityCallersView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns this view itself, so the layout's rows become
        // its direct children.
        View v = inflater.inflate(R.layout.bcm_allow_priority_callers, this, true);
        mTitle = (TextView) v.findViewById(R.id.bcm_allow_priority_callers_title);
        mCheckbox = (CheckBox) v.findViewById(R.id.bcm_allow_priority_callers_checkbox);
        // The whole row takes the click, not just the checkbox, so tapping the title also toggles
        // it.
        setOnClickListener(this);
	}
	
	/**
	 * When clicked, toggle whether we allow priority callers.
	 */
	@Override
	public void onClick(View v) {
	    sLog.d("Toggling checkbox");
	    mCheckbox.toggle();
	    adjustSiblings();
	}
	
	/**
	 * Enable or disable the Priority Callers list depending on whether the checkbox is checked.
	 */
	void adjustSiblings() {
	    // The parent must be a ViewGroup that holds the priority callers list. Otherwise list is
	    // null and the next line throws.
	    View list = ((ViewGroup) getParent()).findViewById(R.id.bcm_priority_callers_list);
	    list.setEnabled(mCheckbox.isChecked());
	}

	/**
     * Set the checkbox state directly and update the Priority Callers list to match.
     * @param enabled Whether to check this checkbox.
     */
    public void setChecked(boolean enabled) {
        mCheckbox.setChecked(enabled);
        adjustSiblings();
    }

	/**
	 * Disable/renable this whole control
	 */
    @Override
    public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mCheckbox.setEnabled(enabled);
		// The title is restyled as well because disabling the view alone does not grey its text.
		Compat.setTextAppearance(getContext(), mTitle,
				enabled? R.style.CP_RowText_Large :
					R.style.CP_RowText_Large_Disabled);
	}
}
