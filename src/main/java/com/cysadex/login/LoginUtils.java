package com.cysadex.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.BrandingUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.util.PasswordBox;
import com.cysadex.util.Strings;

import org.koin.java.KoinJavaComponent;

/**
 * Collection of login utilities.
 */
public class LoginUtils
{
  private static final Logger sLog = new Logger(LoginUtils.class);

  /**
   * This method decides which UI element should be displayed (when the user
   * forgets their password) and also sets up click listeners on the links
   * which might be displayed by the method.
   */
  public static void handleForgotPasswordUI(final Activity activity,
                                            View forgottenDetailsLinkRegion,
                                            View forgottenDetailsPlaceholder,
                                            TextView resetPasswordButton,
                                            final SelfProvisioningInterface spi,
                                            final SelfProvConfigCallback selfProvConfigCallback,
                                            final LoadingDialogListener loadingDialogListener)
  {
    BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
    final String forgotDetailsUrl = brandingUtils.getForgottenDetailsUrl();

    // First check if we should show the reset password button.
    if (brandingUtils.isPasswordResetEnabled())
    {
      sLog.d("Password reset enabled - show the button and hide forgotten details URL");
      forgottenDetailsLinkRegion.setVisibility(View.GONE);
      forgottenDetailsPlaceholder.setVisibility(View.GONE);
      resetPasswordButton.setVisibility(View.VISIBLE);
    }
    // Then check if we should show the forgotten details URL link.
    else if (!Strings.isEmpty(forgotDetailsUrl))
    {
      sLog.d("Found a forgotten details URL - displaying link and hiding password reset button");
      forgottenDetailsPlaceholder.setVisibility(View.GONE);
      forgottenDetailsLinkRegion.setVisibility(View.VISIBLE);
      resetPasswordButton.setVisibility(View.GONE);

      forgottenDetailsLinkRegion.setOnClickListener((View view) ->
      {
        // The value "SELF_PROV" is a marker rather than a URL; it switches the link to the
        // self-provisioning request.
        boolean usingSelfProv = "SELF_PROV".equals(forgotDetailsUrl);
        AnalyticsAgent.logEvent("Password reset request",
                                "Retrieve with",
                                usingSelfProv ? "Self-prov" : "Bespoke URL");

        if (usingSelfProv)
        {
          sLog.user("Clicked forgotten details using self prov");
          // The loading dialog shown here is hidden by the callback when the request succeeds or
          // fails.
          spi.requestUrlParameters(selfProvConfigCallback);
          loadingDialogListener.showLoadingDialog();
        }
        else
        {
          sLog.user("Clicked forgotten details using bespoke URL");
          // Any other non-empty value is treated as a URL and opened in an external viewer.
          activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(forgotDetailsUrl)));
        }
      });
    }
    // Otherwise hide the forgotten details link and the reset password button.
    else
    {
      sLog.d("Did not find a forgotten details URL and password reset is disabled - hiding all UI");
      forgottenDetailsLinkRegion.setVisibility(View.GONE);
      forgottenDetailsPlaceholder.setVisibility(View.VISIBLE);
      resetPasswordButton.setVisibility(View.GONE);
    }
  }

  /**
   * If the user has a stored password, put the password box into a mode where the user
   * cannot reveal its content. Otherwise force the password box to hide its content.
   */
  public static void adjustPasswordBox(PasswordBox passwordBox,
                                        String storedPassword)
  {
    // storedPassword must not be null; an empty string means no saved password.
    if (!storedPassword.isEmpty())
    {
      // The user has a saved password.  Populate the password field but don't give them
      // any way to see their password.
      sLog.i("There is a stored password");
      sLog.i("Auto-populating password field with stored password. User prevented from viewing their password");
      // clearMode() is used for a saved password so its contents cannot be revealed to whoever
      // holds the device.
      passwordBox.clearMode();
    }
    else
    {
      sLog.i("Stored password is empty.");
      // Force the password to be hidden, even if the user had been showing it.
      passwordBox.hideMode();
    }
  }

  /**
   * Returns the validity of a sub's phone number, based on the valid lengths
   * defined by the BRAND_MAILBOX_LENGTH branding string
   */
  public static boolean isValidNumber(Context context,
                                      String number)
  {
    // BRAND_MAILBOX_LENGTH is a comma-separated list of integers, e.g. "10,11". A space or
    // non-numeric entry makes parseInt throw.
    String[] allowedLengthString =
      context.getString(R.string.BRAND_MAILBOX_LENGTH).split(",");
    int[] allowedLengths = new int[allowedLengthString.length];

    for (int i = 0;
         i < allowedLengths.length;
         i++)
    {
      allowedLengths[i] = Integer.parseInt(allowedLengthString[i]);
    }
    // Only dashes are removed, so "555-123-4567" counts as 10 digits, but spaces or brackets still
    // count toward the length.
    String justDigits = number.replaceAll("-", "");
    for (int allowedLen : allowedLengths)
    {
      if (allowedLen == justDigits.length())
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns the error message that should be displayed if the phone number is
   * the wrong length.
   */
  public static String getWrongPhoneNumberLengthMsg(Context context)
  {
    // Turns the length list into readable text, e.g. "10,11" becomes "10 or 11" when login_or is
    // "or".
    return context.getString(R.string.BRAND_MAILBOX_LENGTH)
        .replace(",", " " + context.getString(R.string.login_or) + " ");
  }
}
