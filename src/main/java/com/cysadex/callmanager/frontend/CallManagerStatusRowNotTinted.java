/*
 * A call manager profile row that behaves like the tinted row but inflates
 * call_manager_status_row_not_tinted. Construction reads the icon, label and profile name from the
 * CallManagerRadioItem attributes and makes the inner row view clickable. After that, setSelected
 * and setEnabled let a parent drive the radio button and label. A tap either broadcasts the
 * profile name locally and logs an analytics event, or shows a toast when the radio button is
 * disabled.
 */
package com.cysadex.callmanager.frontend;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

/**
 * CallManagerStatusRowNotTinted is a class which allows the user to choose between the different
 * call managers available.
 */
public class CallManagerStatusRowNotTinted extends LinearLayout implements View.OnClickListener
{
  private static final Logger sLog = new Logger(CallManagerStatusRowNotTinted.class);
  private final Context mContext;
  private final RadioButton mRadioButton;
  private final ImageView mIcon;
  private final TextView mProfileNameText;
  private final String mProfileName;

  public CallManagerStatusRowNotTinted(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    mContext = context;;

    LayoutInflater inflater = LayoutInflater.from(context);
    View mainView = inflater.inflate(R.layout.call_manager_status_row_not_tinted, this, true);

    mProfileNameText =
        mainView.findViewById(R.id.call_manager_status_text);
    mRadioButton = mainView.findViewById(R.id.call_manager_status_radio_button);
    mIcon = mainView.findViewById(R.id.call_manager_icon);

    TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CallManagerRadioItem);

    try
    {
      // Index 2 is the label resource and index 0 the icon resource, each with an "available"
      // default. Index 1 is read as a plain string, so mProfileName is null when the attribute is
      // missing.
      mProfileNameText.setText(a.getResourceId(2, R.string.call_manager_profile_available));
      mIcon.setImageResource(a.getResourceId(0, R.drawable.cm_available));
      mProfileName = a.getString(1);

      // Clicks are handled on the inner call_manager_status_row view found in the inflated layout.
      View v = findViewById(R.id.call_manager_status_row);
      v.setClickable(true);
      v.setOnClickListener(this);
    }
    finally
    {
      // The finally block releases the TypedArray whether or not the lookups above succeed.
      a.recycle();
    }
  }

  @Override
  public void onClick(View v)
  {
    // Whether the radio button is enabled decides the outcome of a tap. A disabled row only
    // explains via a toast that a forwarding number is required.
    if (mRadioButton.isEnabled())
    {
      sLog.user("Selected profile: ", mProfileName);
      // The extra carries only the profile name. A receiver registered for this action, such as
      // ECMFragment's, decides what to do with it.
      Intent changedIntent = new Intent("com.cysadex.cp.Gamma.USER_CHANGED_CALL_MANAGER").putExtra(
          "com.cysadex.cp.Gamma.CallManagerProfileName", mProfileName);
      LocalBroadcastManager.getInstance(mContext).sendBroadcast(changedIntent);

      AnalyticsAgent.logEvent("Call Manager change",
                              "Call Manager status",
                              mProfileName);
    }
    else
    {
      sLog.user("Ignore click on disabled row");
      new ToastDisplayer(mContext).showToast(R.string.call_manager_forwarding_number_required,
                                             Toast.LENGTH_LONG);
    }
  }

  @Override
  public void setSelected(boolean selected)
  {
    // Only the radio button's checked state is updated; super.setSelected is not called.
    mRadioButton.setChecked(selected);
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);

    mRadioButton.setEnabled(enabled);
    mProfileNameText.setEnabled(enabled);

    int textColor = enabled ?
         R.color.TEXT_COLOR_PRIMARY : R.color.TEXT_COLOR_DISABLED;

    // The colour is resolved through the context's resources, switching between the primary and
    // disabled text colours.
    mProfileNameText.setTextColor(getContext().getResources().getColor(textColor));
  }

  public String getProfileName()
  {
    return mProfileName;
  }
}
