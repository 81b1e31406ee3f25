/*
 * A tappable row that lets the user pick a call manager profile. The constructor inflates a layout
 * holding a radio button, icon and label, configures them from XML attributes, and registers
 * itself as the click handler of the row view. Parent code drives the row through setSelected and
 * setEnabled. onClick then uses the radio button's enabled state to choose between two outcomes: a
 * local broadcast with analytics for the chosen profile, or a toast.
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

public class CallManagerStatusRow extends LinearLayout implements View.OnClickListener
{
  private static final Logger sLog = new Logger(CallManagerStatusRow.class);
  private final Context mContext;
  private final RadioButton mRadioButton;
  private final ImageView mIcon;
  private final TextView mProfileNameText;
  private final String mProfileName;

  public CallManagerStatusRow(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    mContext = context;;

    LayoutInflater inflater = LayoutInflater.from(context);
    View mainView = inflater.inflate(R.layout.call_manager_status_row, this, true);

    mProfileNameText =
        mainView.findViewById(R.id.call_manager_status_text);
    mRadioButton = mainView.findViewById(R.id.call_manager_status_radio_button);
    mIcon = mainView.findViewById(R.id.call_manager_icon);

    TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CallManagerRadioItem);

    try
    {
      // Styleable index 2 supplies the label string resource and index 0 the icon. Both fall back
      // to the "available" resources when the attribute is absent. Index 1 gives the profile name,
      // which is null when it is not set.
      mProfileNameText.setText(a.getResourceId(2, R.string.call_manager_profile_available));
      mIcon.setImageResource(a.getResourceId(0, R.drawable.cm_available));
      mProfileName = a.getString(1);

      // The listener goes on the inner view with id call_manager_status_row from the inflated
      // layout, not on this container.
      View v = findViewById(R.id.call_manager_status_row);
      v.setClickable(true);
      v.setOnClickListener(this);
    }
    finally
    {
      // Recycling in finally returns the TypedArray even if setting the text or image throws.
      a.recycle();
    }
  }

  @Override
  public void onClick(View v)
  {
    // The radio button's enabled flag is changed only through setEnabled, so disabling the row
    // makes taps show the toast instead of sending a selection.
    if (mRadioButton.isEnabled())
    {
      sLog.user("Selected profile: ", mProfileName);
      // ECMFragment's receiver listens for this action and writes the name extra to its stored
      // profile setting.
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
    // The radio button is checked without calling super, so the View's own selected state stays
    // unchanged.
    mRadioButton.setChecked(selected);
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);

    mRadioButton.setEnabled(enabled);
    mProfileNameText.setEnabled(enabled);

    // The chosen colour resource keeps the label visually in step with its enabled state.
    int textColor = enabled ?
         R.color.TEXT_COLOR_PRIMARY : R.color.TEXT_COLOR_DISABLED;

    mProfileNameText.setTextColor(getResources().getColor(textColor));
  }

  public String getProfileName()
  {
    return mProfileName;
  }
}
