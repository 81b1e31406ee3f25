/*
 * A clickable row for the forward-on-no-answer option. A tap broadcasts the negated checkbox value
 * as a user change and then toggles the checkbox. Parent code pushes stored state back in through
 * setChecked and setEnabled.
 */
package com.cysadex.callmanager.frontend;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.common.compat.Compat;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

/**
 * ECMForwardNoAnswerView implements the "Forward on no answer" checkbox within Easy Call Manager.
 */
public class ECMForwardNoAnswerView extends LinearLayout
{
  private static final Logger sLog = new Logger(ECMForwardNoAnswerView.class);
  private final CheckBox mCheckbox;
  private final TextView mTitle;

  public ECMForwardNoAnswerView(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    View view =
      LayoutInflater.from(context).inflate(R.layout.ecm_forward_no_answer, this, true);

    mTitle = view.findViewById(R.id.forward_no_answer_title);
    mCheckbox = view.findViewById(R.id.forward_no_answer_checkbox);

    // The broadcast value is computed before toggle() runs. For example, a checked box sends false
    // and then becomes unchecked.
    setOnClickListener((View v) -> {
      sLog.user("Toggle 'Forward on no answer' checkbox to: ",
                !mCheckbox.isChecked());
      Intent changedIntent = new Intent("com.cysadex.cp.Gamma.USER_CHANGED_CALL_MANAGER").putExtra(
          "com.cysadex.cp.Gamma.EcmForwardNoAnswer", !mCheckbox.isChecked());
      // ECMFragment's receiver stores this boolean, and its updateUI later calls setChecked from
      // the stored data.
      LocalBroadcastManager.getInstance(context).sendBroadcast(changedIntent);

      mCheckbox.toggle();
    });
  }

  public void setChecked(boolean checked)
  {
    mCheckbox.setChecked(checked);
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);

    mCheckbox.setEnabled(enabled);

    // Disabling swaps the title to the disabled text style as well as disabling the checkbox.
    int textAppearance = enabled ? R.style.CP_RowText_Large : R.style.CP_RowText_Large_Disabled;

    Compat.setTextAppearance(getContext(), mTitle, textAppearance);
  }
}
