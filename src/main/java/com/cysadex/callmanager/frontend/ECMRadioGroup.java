package com.cysadex.callmanager.frontend;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * ECMRadioGroup extends RadioGroup (which is a container which groups radio buttons together).
 * ECMRadioGroup allows us to keep track of the checked RadioButtons within the RadioGroup.
 * This enables us to save the previous checked RadioButton so we can reselect it if an action
 * prevents the intent selection from actually being made, or changed in another way.
 */

public class ECMRadioGroup extends RadioGroup
{
  /**
   * Zero until check has been called once.
   */
  private int mLastCheckedRadioButtonId;

  public ECMRadioGroup(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override
  public void check(int id)
  {
    // Whenever a new radio button is checked, save the id of the
    // currently checked radio button.
    mLastCheckedRadioButtonId = getCheckedRadioButtonId();
    // Read before super.check. If A is checked, check(B) leaves A here; this is -1 if nothing was
    // checked.
    super.check(id);
  }

  public int getLastCheckedRadioButtonId()
  {
    return mLastCheckedRadioButtonId;
  }
}
