package com.cysadex.ctd;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

public class MyPhones {
    private static final Logger sLog = new Logger(MyPhones.class);

    /**
     * An unedited account phone is stored as "XXX:xxx". Parsing checks only the name, and replaces
     * the number part.
     */
    public static final String ACCOUNT_NAME_PLACEHOLDER = "XXX";
    public static final String ACCOUNT_NUMBER_PLACEHOLDER = "xxx";

    public static final String PHONES_SEPARATOR = "|";
    /**
     * String.split takes a regex, in which a bare "|" means alternation. The backslash makes it
     * match a literal bar.
     */
    public static final String PHONES_SEPARATOR_REGEX = "\\" + PHONES_SEPARATOR;
    /**
     * URLEncoder encodes ':' and '|', so neither separator can appear inside an encoded name or
     * number.
     */
    public static final String VALUE_SEPARATOR = ":";

    // Defines in preferences what the default behavior for CTD is, i.e.
    // 0 = always prompt, and 1..n defines which phone to use by default
    public static final int ALWAYS_ASK = 0;

    /**
     * Holds static helpers only and is not instantiated.
     */
    private MyPhones() {
        // Nothing to do
    }

    /**
     * Take a string representation of MyPhones and convert into an ArrayList of
     * MyPhone objects.
     *
     * @param phonesString string representation of MyPhones
     * @param context activity context for resource lookup
     * @param accountNumber current account phone number, for regenerating
     *                      placeholder phones if necessary
     * @return equivalent MyPhone array with resolved placeholder values
     */
    public static ArrayList<MyPhone> getPhonesArray(Context context,
                                                    String phonesString,
                                                    String accountNumber) {
        sLog.d("populateArrayWithMyPhones with: ", phonesString);

        // Extract MyPhones array into my phones model
        ArrayList<MyPhone> phones = new ArrayList<MyPhone>();
        // The string holds URL-encoded name:number entries joined by "|". For example,
        // "Home:0123|XXX:xxx" gives two phones, and the second becomes the account phone.
        // phonesString must not be null, and every entry needs a ':', otherwise span[1] is out of
        // range.
        String[] phoneStrings = phonesString.isEmpty()
                ? new String[0] : phonesString.split(PHONES_SEPARATOR_REGEX);

        for (int i = 0; i < phoneStrings.length; i++) {
            String[] span = phoneStrings[i].split(VALUE_SEPARATOR, -1);
            // The one-argument decode uses the platform default charset and reverses the matching
            // encode in extractToString.
            String name = URLDecoder.decode(span[0]);
            String number = URLDecoder.decode(span[1]);

            sLog.d("parse phone ", i, " : ", name, " : ", number);

            // Only the name is compared, so any entry named "XXX" is replaced whatever number it
            // stored.
            if (ACCOUNT_NAME_PLACEHOLDER.equals(name)) {
                sLog.d("insert account name and number");
                // We've got a placeholder account phone for which the user
                // expects we will determine the number, rather than one that
                // they have edited
                name = context.getString(R.string.my_phones_account_phone);
                // Resolved on every parse, so the placeholder always follows the current account
                // number.
                number = accountNumber;
            }

            MyPhone newPhone = new MyPhone(name, number);
            phones.add(newPhone);
        }

        return phones;
    }

    /**
     * This is a utility function which can be called by an activity which wants
     * to provide CTD functionality.  It will determine the CTD source to use,
     * if indicated by configured values (i.e. if not set to ALWAYS_ASK).
     *
     *
     * @param originalValues current values for account
     * @param accountNumber current account phone number, for regenerating
     *                      placeholder phones if necessary
     * @param context Activity context for resource lookup
     * @return Equivalent MyPhone object, or null if user should be prompted for
     * number
     */
    public static MyPhone getCTDSource(ContentValues originalValues,
                                       String accountNumber,
                                       Activity context) {
        sLog.d("getCTDSource");

        if (originalValues != null) {
            sLog.d("values not null");

            // ctd_call_from is a 1-based index into the stored phone list. A missing value, or 0
            // (ALWAYS_ASK), means prompt the user.
            Integer sourcePref = originalValues.getAsInteger("ctd_call_from");

            if (sourcePref != null) {
                sLog.d("stored source is not null: ", sourcePref);

                if (sourcePref > ALWAYS_ASK) {
                    sLog.d("stored value is to NOT ask");

                    ArrayList<MyPhone> phones = MyPhones.getPhonesArray(context,
                            originalValues.getAsString("ctd_source_numbers"), accountNumber);
                    // The index is 1-based, so a preference of 2 returns phones.get(1). The
                    // preference must not exceed the number of stored phones, and
                    // ctd_source_numbers must be present.
                    return phones.get(sourcePref - 1);
                }

            }
        }

        // Null tells the caller to prompt: there are no values, no preference, or a preference of
        // ALWAYS_ASK or below.
        return null;
    }

    /**
     * This is a utility function to check if the user has left a placeholder
     * account value in the CTD source (for which they expect we will determine
     * the actual phone number to use).
     *
     * @param source value that the user has selected for the source phone
     * @return true if still the default value, otherwise false
     */
    public static boolean isSourceUnedited(String source) {
        sLog.d("isSourceUnedited");

        // Compares against the raw stored form without decoding. This matches because URL encoding
        // leaves these letters unchanged and extractToString writes the ':' unencoded.
        return (ACCOUNT_NAME_PLACEHOLDER + VALUE_SEPARATOR +
                ACCOUNT_NUMBER_PLACEHOLDER).equals(source);
    }

    /**
     * Extract an ArrayList of MyPhone objects to a String that can be stored in
     * preferences.
     *
     * @param userPhones MyPhones list being stored
     * @return MyPhones as a string for saving in preferences
     */
    public static String extractToString(ArrayList<MyPhone> userPhones) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < userPhones.size(); i++) {
            sLog.d("add phone ", i);

            // A separator goes before every entry but the first, so there is no trailing "|". An
            // empty list gives an empty string.
            if (i > 0) {
                sLog.d("add separator");

                stringBuilder.append(PHONES_SEPARATOR);
            }
            // Encoding each value stops a ':' or '|' in a name or number being read as a separator
            // by getPhonesArray. Both values must be non-null.
            stringBuilder.append(URLEncoder.encode(userPhones.get(i).getName()));
            stringBuilder.append(VALUE_SEPARATOR);
            stringBuilder.append(URLEncoder.encode(userPhones.get(i).getNumber()));
        }

        return stringBuilder.toString();
    }

}
