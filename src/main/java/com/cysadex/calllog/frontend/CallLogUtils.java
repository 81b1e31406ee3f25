package com.cysadex.calllog.frontend;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.contacts.ContactNameNumber;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.List;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class CallLogUtils
{
  // This class should only contain static utility functions so we don't want anyone to make an
  // instance of it.
  private CallLogUtils()
  {
  }

  // This method updates the UI with the contact names retrieved from the call logs (can be
  // from either contacts database or the network) or the provided callLogName. Also update holder's
  // address and type fields.
  public static String updateCallLogContact(Context context,
                                            ContactDisplayUtils contactDisplayUtils,
                                            CommPortalPhoneNumberUtil commPortalPhoneNumberUtil,
                                            List<ContactNameNumber> contactNameNumbers,
                                            String address,
                                            String callLogName,
                                            TextView holderTypeField,
                                            Logger logger)
  {
    // Only the returned name is displayed. callLogName is reused to hold a log message describing
    // which case applied.
    String callLogAddress = null;
    String actualName;

    if (contactNameNumbers.isEmpty())
    {
      if (!Strings.isEmpty(callLogName))
      {
        actualName = callLogName;

        if (!Strings.isEmpty(address))
        {
          String formattedNumber = commPortalPhoneNumberUtil.formatNumberToDisplay(address);
          // If the call log has a name number, this is the number the call was made to.
          // No label needs to be shown.
          if (!formattedNumber.equals(actualName))
          {
            callLogAddress = formattedNumber;
            callLogName = "Retrieved name from the call log";
          }
          else
          {
            callLogName = "Retrieved number as the name from the call log";
          }
        }
        else
        {
          callLogName = "Retrieved name from the call log";
        }
      }
      else if (!Strings.isEmpty(address))
      {
        // With neither a contact nor a call log name, the formatted number becomes the name and no
        // address line is shown.
        actualName = commPortalPhoneNumberUtil.formatNumberToDisplay(address);
        callLogName = "No contact name - use number";
      }
      else
      {
        actualName = context.getString(R.string.unknown_contact);
        callLogName = "No contact name - use 'unknown'";
      }
    }
    else
    {
      actualName = contactDisplayUtils.getContactNameDisplayString(contactNameNumbers);
      // The type is taken from the first matching contact only.
      String type = contactNameNumbers.get(0).getType();

      if (!Strings.isEmpty(address))
      {
        callLogAddress = commPortalPhoneNumberUtil.formatNumberToDisplay(address);
        callLogName = "Retrieved name and number from contacts";
        if (!Strings.isEmpty(type))
        {
          // Combines the formatted number and the type through call_number_format.
          callLogAddress = String.format(context.getString(R.string.call_number_format),
                                    callLogAddress, type);
        }
      }
      else
      {
        // Without a number only the type is shown
        callLogAddress = type;
        callLogName = "Retrieved name from contacts";
      }
    }

    // An empty or null address hides the field rather than showing a blank line.
    if (!Strings.isEmpty(callLogAddress))
    {
      // Update the address field
      holderTypeField.setText(callLogAddress);
      holderTypeField.setVisibility(View.VISIBLE);
    }
    else
    {
      holderTypeField.setVisibility(View.GONE);
    }

    // The logger may be null, in which case nothing is logged.
    if (logger != null)
    {
      logger.i(callLogName);
    }

    return actualName;
  }
}
