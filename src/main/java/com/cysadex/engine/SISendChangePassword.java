package com.cysadex.engine;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.util.ChangePasswordUtils;
import com.cysadex.util.Strings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Specific SI class for sending a change password request to the server.
 */
class SISendChangePassword extends ServiceIndicationToSend {
  private static final Logger sLog = new Logger(SISendChangePassword.class);

  private final EngineContextInterface mContext;

  private String mOldPassword = "";
  private String mNewPassword = "";

  private final SICos mSICos;

  /** True - PIN and password are synchronized, the PIN format is sent. False - the password
   * format is sent.
   */
  private boolean mSyncPINAndPassword;

  /**
   * @param cos passed in because we require min/max lengths to verify passwords
   */
  public SISendChangePassword(EngineContextInterface context, SICos cos) {
    super(DatatypesToSend.MESSAGE_SECURITY);
    mContext = context;
    mSICos = cos;
    mSyncPINAndPassword = false;
  }

  /**
   Supplies the necessary data to the Service Indication sender for change password.
   */
  @Override
  protected String getInnerPostData() {
    // depending on whether the password and PIN are synchronized or not, we need to send the old
    // and new password in different format
    String mCreateContact;
    // The PIN format wraps each value in an object under the "_" key, and the password format
    // sends plain strings. Values are inserted as they are because setPasswordStrings has already
    // escaped them. Before that call both are empty strings.
    if (mSyncPINAndPassword) {
      sLog.d("Using PIN");
      mCreateContact = "{\"PIN\":{\"_\":\"" + mNewPassword + "\"},";
      mCreateContact += "\"OldPIN\":{\"_\":\"" + mOldPassword + "\"}}";
    }
    else {
      sLog.d("Using password");
      mCreateContact = "{\"OldPassword\":\"" + mOldPassword + "\",";
      mCreateContact += "\"Password\":\"" + mNewPassword + "\"}";
    }
    return mCreateContact;
  }

  /**
   * Supplies the necessary data to the Service Indication sender (formatted json entity)
   * @param syncPINAndPassword should be true if the PIN and password are synchronized
   */
  void setPasswordStrings(String oldPassword, String newPassword, boolean syncPINAndPassword) throws VVMException {
    sLog.d("setPasswordStrings");

    // depending on whether the password and PIN are synchronized or not, use different length
    // constraints
    int minLength;
    int maxLength;
    // Length bounds come from the class of service and depend on which format will be sent, so
    // they must be chosen from the same flag that is stored below.
    if (syncPINAndPassword) {
      minLength = mSICos.mMinPINLength;
      maxLength = mSICos.mMaxPINLength;
    }
    else {
      minLength = mSICos.mMinPasswordLength;
      maxLength = mSICos.mMaxPasswordLength;
    }

    // Check that the new password fulfills the length constraints supplied by the server
    if (newPassword.length() < minLength) {
      throw new VVMPasswordMinLengthException(minLength);
    }
    if (newPassword.length() > maxLength) {
      throw new VVMPasswordMaxLengthException(maxLength);
    }

    // Check if the new password contains any disallowed characters
    char[] newPasswordChars = newPassword.toCharArray();
    // Only the new password is checked for characters; the old one is sent as entered, apart from
    // escaping.
    for (char c : newPasswordChars) {
      if (!ChangePasswordUtils.isAsciiPrintable(c)) {
        sLog.i("password contains a character with ASCII code outside of the range 32-126");
        throw new VVMPasswordAllowedCharsException();
      }
    }

    // It may be that these strings are actually PINs, in which case they should maybe be numeric rather than alphanumeric
    if (syncPINAndPassword && !TextUtils.isDigitsOnly(newPassword)) {
      throw new VVMChangePasswordException(
          mContext.getString(R.string.ERROR_CHANGE_PASSWORD_NONNUMERIC));
    }

    // The flag and the strings are stored only after every check passes, so a rejected call leaves
    // the earlier values and format in place.
    mSyncPINAndPassword = syncPINAndPassword;

    sLog.d("strings passed checks - now setting");

    // OK - passwords seem ok.
    mOldPassword = escapeString(oldPassword);
    mNewPassword = escapeString(newPassword);
  }

  /**
   * Performs various escape operations on the given string, namely:
   * replacing \ with \\
   * replacing " with \" (so that the slash isn't put into the JSON when encoded
   */
  private static String escapeString(String s) {
    // Replace all backslashes with a double backslash
    s = s.replaceAll("\\\\", "\\\\\\\\");

    // Escape (") with a backslash
    s = s.replaceAll("\\\"", "\\\\\"");

    return s;
  }

  /**
   * Handles the case whereby a change password SI was send but the server responded 400 BAD REQUEST,
   * usually indicates that the old password entered by the user was incorrect.
   */
  protected static void handleInvalidPassword(Context context, JSONObject contentEntity, SICos cos) throws VVMException {
    // This always throws and never returns normally; the message comes from the server's error if
    // one can be matched.
    sLog.d("400 BAD REQUEST, treating as invalid password");
    String errorString = processBadRequest(context, contentEntity, cos);
    throw new VVMChangePasswordException(errorString);
  }

  /**
   * 400 BAD REQUEST generally indicates that the SI that was sent to the server contained some irregularity.
   * This method handles that error to try and return some useful message to the user, rather than just
   * a general "failed to change password" error.
   * @param contentEntity the content string returned by the server in the 400 response.
   */
  private static String processBadRequest(Context context, JSONObject contentEntity, SICos cos) {
    String errorMessage;
    try {
      // For most 400 errors, there will be an updateError tag inside a data entry - most likely only the first in the array
      // 400 errors where this isn't the case have yet to be seen, this will need refactoring if that occurs
      JSONObject dataEntry = contentEntity.getJSONArray("data").getJSONObject(0);

      JSONArray updateErrors = dataEntry.getJSONArray("updateErrors");

      //Hard code the zero index, for reasons listed above
      JSONObject dataField = updateErrors.getJSONObject(0);

      errorMessage = getBadRequestErrorString(context, dataField, cos);

    } catch (JSONException e) {
      sLog.e("Unable to retrieve error string from entity - contentString: " + contentEntity.toString());
      // Left empty so that the check below substitutes the general message.
      errorMessage = "";
    }

    // if the error message wasn't populated for whatever reason, just return general change password failure message
    if (Strings.isEmpty(errorMessage)) {
      sLog.d("Warning: No error string - using general");
      errorMessage = context.getString(R.string.ERROR_CHANGE_PASSWORD_GENERAL);
    }
    return errorMessage;
  }

  private static boolean isAnyOldPassword(String fieldFromServer) {
    return "OldPassword".equals(fieldFromServer) ||
           "OldPINAsPassword".equals(fieldFromServer) ||
           "OldPIN".equals(fieldFromServer);
  }

  private static boolean isAnyNewPassword(String fieldFromServer) {
    return "Password".equals(fieldFromServer) ||
           "PINAsPassword".equals(fieldFromServer) ||
           "PIN".equals(fieldFromServer);
  }

  /**
   * Returns a human-readable error string to be displayed to the user
   * @param dataField the "data" field of the content String from the server
   */
  private static String getBadRequestErrorString(Context context, JSONObject dataField, SICos cos)
  throws JSONException {
    String fieldFromServer  = dataField.optString("field"); // field   - which field the error refers to.
    String typeFromServer   = dataField.optString("type");  // message - generic info message as to reason for failure.
    // The null fallback tells an absent subtype apart from an empty one, and the invalidValue
    // branch depends on that difference.
    String subtypeFromServer = dataField.optString("subtype", null);  // message - more specific info as to reason for failure.

    sLog.d("field: ", fieldFromServer);
    sLog.d("type: ", typeFromServer);
    sLog.d("subtype: ", subtypeFromServer);

    if (fieldFromServer == null || typeFromServer == null) {
      // An empty result makes the caller fall back to the general change password message.
      return "";
    }

    // Give a less generic error when an incorrect old password is supplied
    // Type =inconsistentValue, field =<password type> - incorrect password entered by user.
    // Types may be: OldPassword, OldPINAsPassword, or OldPIN
    if ("inconsistentValue".equals(typeFromServer) && isAnyOldPassword(fieldFromServer)) {
      return context.getString(R.string.ERROR_CHANGE_PASSWORD_INCONSISTENTOLD);
    }

    else if ("invalidValueZeros".equals(typeFromServer) && isAnyNewPassword(fieldFromServer)) {
      return context.getString(R.string.ERROR_CHANGE_PASSWORD_ZEROES);
    }

    // We've already checked the length, but there are 3 ways this can fail still:
    // a) The password contains too many repeated chars
    // b) The password contains a numeric sequence
    // c) The password is missing too many letters, digits or special characters (it is not complex enough)
    // For (c), return a custom message parameterized with the server returned data
    else if ("invalidValue".equals(typeFromServer)) {
      // With no subtype the message depends only on which field was rejected.
      if (subtypeFromServer == null) {
        if (isAnyOldPassword(fieldFromServer)) {
          return context.getString(R.string.ERROR_CHANGE_PASSWORD_INVALIDOLD);
        }
        // There is a chance that although the password contains the right number of allowed
        // characters, only letters are allowed, these represent invalid input. Give a better error
        // for regular passwords in this case.
        else if ("Password".equals(fieldFromServer)) {
          return context.getString(R.string.ERROR_CHANGE_PASSWORD_NONALPHA);
        }
        else if ("PIN".equals(fieldFromServer) || "PINAsPassword".equals(fieldFromServer)) {
          return context.getString(R.string.ERROR_CHANGE_PASSWORD_NONNUMERIC);
        }
      }
      else {
        // All three complexity subtypes give the same message, which lists every nonzero minimum
        // from the class of service and not only the one that failed.
        if ("PasswordMinDigits".equals(subtypeFromServer) ||
            "PasswordMinLetters".equals(subtypeFromServer) ||
            "PasswordMinSpecChars".equals(subtypeFromServer)) {
          if (isAnyNewPassword(fieldFromServer)) {
            return formInvalidNewPasswordErrorString(context, cos);
          }
        }
        else if ("PasswordContainsTN".equals(subtypeFromServer) || "PINContainsTN".equals(subtypeFromServer)) {
          if (isAnyNewPassword(fieldFromServer)) {
            return context.getString(R.string.ERROR_CHANGE_PASSWORD_TELNUM);
          }
        }
        else if ("PasswordNumericSequence".equals(subtypeFromServer) || "PINNumericSequence".equals(subtypeFromServer)) {
          if (isAnyNewPassword(fieldFromServer)) {
            return context.getString(R.string.ERROR_CHANGE_PASSWORD_SEQUENCE);
          }
        }
        else if ("PasswordRepeatedCharacter".equals(subtypeFromServer) || "PINRepeatedDigit".equals(subtypeFromServer)) {
          if (isAnyNewPassword(fieldFromServer)) {
            // The PIN repetition limit is used for both the password and the PIN subtype, and it
            // also picks the plural form.
            int maxRepetition = cos.mMaxPINCharRepetition;
            return context.getResources().getQuantityString(R.plurals.ERROR_CHANGE_PASSWORD_REPEATS, maxRepetition, maxRepetition);
          }
        }
      }
    }
    // Any combination not matched above returns "", so the general message is shown.
    return "";
  }

  /**
   * Example: minLetters 2, minDigits 0, minSpecial 1 gives the header line, then the letters line,
   * then the special characters line. Zero minimums are left out.
   */
  private static String formInvalidNewPasswordErrorString(Context context, SICos cos) {

    // Get the strings from the SI content string and note them in the log
    int minLetters = cos.mMinPasswordLetters;
    int minDigits = cos.mMinPasswordDigits;
    int minSpecial = cos.mMinPasswordSpecialChars;

    sLog.d("creating error string for password security requirements");
    Resources resources = context.getResources();
    StringBuilder errorMessage = new StringBuilder();
    // Add a general message
    errorMessage.append(resources.getString(R.string.ERROR_CHANGE_PASSWORD_MINS));
    errorMessage.append("\n");
    // Add some parts to the error string if the SI contained a minimum number that is more than 0
    if (minLetters > 0) {
      sLog.d("add letter requirement to error message");
      errorMessage.append(resources.getQuantityString(R.plurals.min_letters, minLetters, minLetters));
    }
    if (minDigits > 0) {
      sLog.d("add number requirement to error message");
      errorMessage.append("\n");
      errorMessage.append(resources.getQuantityString(R.plurals.min_digits, minDigits, minDigits));
    }
    if (minSpecial > 0) {
      sLog.d("add special character requirement to error message");
      errorMessage.append("\n");
      errorMessage.append(resources.getQuantityString(R.plurals.min_specialchars, minSpecial, minSpecial));
    }
    return errorMessage.toString();
  }

  @Override
  public String specificVersion() {
    return "8.0.02";
  }
}
