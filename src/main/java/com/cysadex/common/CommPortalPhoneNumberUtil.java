package com.cysadex.common;

import android.content.Context;
import android.content.res.Resources;
import android.telephony.PhoneNumberUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.HashMap;

public class CommPortalPhoneNumberUtil {

    private static final Logger sLog = new Logger(CommPortalPhoneNumberUtil.class);

    private static enum NumberFormats {
        EDIT() {
            @Override
            protected String formatPhoneNumber(String number,
                                               String region,
                                               String associatedE164Number) {
                String formattedNumber;

                try {
                    PhoneNumber phoneNumber = mUtil.parse(number, region);

                    if (!mUtil.isValidNumber(phoneNumber)) {
                        // Invalid numbers are reduced to their digits only.
                        sLog.v("Using only digits for the invalid number ",
                               LogHasher.logHasher(number));
                        // Digits-only output also drops a leading '+', so an invalid "+44 ..."
                        // loses its country marker.
                        formattedNumber = CommPortalPhoneNumberUtil.formatDigitsOnly(number);
                    } else {
                        // Valid foreign numbers keep their country code in E.164. Home-region
                        // numbers are stored as national digits only, with the national-format
                        // punctuation stripped.
                        if (isInternationalNumber(phoneNumber, region)) {
                            formattedNumber = mUtil.format(phoneNumber,
                                                           PhoneNumberFormat.E164);
                            sLog.v("International number ", LogHasher.logHasher(number),
                                   " formatted as ", LogHasher.logHasher(formattedNumber),
                                   " to edit or store");
                        } else {
                            String nationalSigNumber = mUtil.format(phoneNumber,
                                                                    PhoneNumberFormat.NATIONAL);
                            formattedNumber = PhoneNumberUtil.normalizeDigitsOnly(nationalSigNumber);
                            sLog.v("National number ", LogHasher.logHasher(number),
                                   " formatted as ", LogHasher.logHasher(formattedNumber),
                                   " to edit or store");
                        }
                    }
                } catch (NumberParseException e) {
                    // When parsing fails the number falls back to digits only, the same as an
                    // invalid number.
                    formattedNumber =
                        CommPortalPhoneNumberUtil.formatDigitsOnly(number);
                    sLog.d("Error parsing number to edit or store - using ",
                           LogHasher.logHasher(formattedNumber));
                }

                return formattedNumber;
            }
        },
        DISPLAY() {
            @Override
            protected String formatPhoneNumber(String number,
                                               String region,
                                               String associatedE164Number) {
                String formattedNumber = "";

                try {
                    PhoneNumber phoneNumber = mUtil.parse(number, region);
                    // The type is only used in the national branches. UNKNOWN numbers are shown
                    // exactly as typed rather than reformatted.
                    PhoneNumberUtil.PhoneNumberType numberType = mUtil.getNumberType(phoneNumber);

                    // The international check comes first, so for Mexico only national or unknown
                    // numbers are left raw, and international ones are still formatted.
                    if (isInternationalNumber(phoneNumber, region)) {
                        // Formats as dialled from the current region, including that region's
                        // international prefix rather than '+'.
                        formattedNumber = mUtil.formatOutOfCountryCallingNumber(phoneNumber,
                                                                                region);
                        sLog.v("International number ", LogHasher.logHasher(number),
                               " formatted as ", LogHasher.logHasher(formattedNumber),
                               " to display");

                    } else if ("MX".equals(region)) {
                        // Skip formatting of national (or unknown) numbers when the region
                        // is Mexico.
                        sLog.v("National (or unknown) number for Mexico - return as is");
                        return number;

                    } else if (numberType == PhoneNumberUtil.PhoneNumberType.UNKNOWN) {
                        sLog.v("Unknown type - return as is");
                        return number;

                    } else {
                        formattedNumber = mUtil.format(phoneNumber, PhoneNumberFormat.NATIONAL);
                        sLog.v("National number ", LogHasher.logHasher(number),
                               " formatted as ", LogHasher.logHasher(formattedNumber),
                               " to display");
                    }

                } catch (NumberParseException e) {
                    formattedNumber = number;
                    sLog.d("Error parsing number to display - using unformatted version: ",
                           LogHasher.logHasher(formattedNumber));
                }

                return formattedNumber;
            }
        },
        COMMPORTAL_CONTACT() {
            @Override
            protected String formatPhoneNumber(String number,
                                               String region,
                                               String associatedE164Number) {
                String formattedNumber;

                try {
                    PhoneNumber phoneNumber = mUtil.parse(number, region);

                    // Strip the extension off the end of the number.
                    phoneNumber.clearExtension();

                    if (isInternationalNumber(phoneNumber, region)) {
                        // The out-of-country form carries the region's international dialling
                        // prefix. After digit normalisation the result starts with those prefix
                        // digits, not '+'.
                        formattedNumber = mUtil.formatOutOfCountryCallingNumber(phoneNumber,
                                                                                region);
                        formattedNumber =
                            PhoneNumberUtil.normalizeDigitsOnly(formattedNumber);
                        sLog.v("International number ", LogHasher.logHasher(number),
                               " formatted as ", LogHasher.logHasher(formattedNumber),
                               " to send to CommPortal server");
                    } else {
                        sLog.v("Format national number to be sent to CommPortal server");
                        formattedNumber = mUtil.format(phoneNumber, PhoneNumberFormat.NATIONAL);
                        formattedNumber =
                            PhoneNumberUtil.normalizeDigitsOnly(formattedNumber);
                        sLog.v("National number ", LogHasher.logHasher(number),
                               " formatted as ", LogHasher.logHasher(formattedNumber),
                               " to send to CommPortal ");
                    }

                } catch (NumberParseException e) {
                    formattedNumber =
                        CommPortalPhoneNumberUtil.formatDigitsOnly(number);
                    sLog.d("Error parsing number to send to CommPortal - sending as ",
                           LogHasher.logHasher(formattedNumber));
                }

                return formattedNumber;
            }
        },
        E164() {
            @Override
            protected String formatPhoneNumber(String number,
                                               String region,
                                               String associatedE164Number) {
                String formattedNumber;

                // The number may be a short 7-digit number, in which case we must first
                // try to extract the area code from the associated number.
                String value = number;
                // A bare 7-digit US number borrows its area code from the associated number: the
                // three characters just before that number's last seven. For example,
                // "+14155550123" (length 12) gives substring(2, 5) = "415", so "5551234" becomes
                // "4155551234".
                if (value.length() == 7 &&
                        "US".equals(region) &&
                        associatedE164Number != null &&
                        associatedE164Number.length() >= 10) {
                    String area = associatedE164Number.substring(
                                            associatedE164Number.length() - 10,
                                            associatedE164Number.length() - 7);
                    value = area + value;
                }

                // This checks the possibly extended value. A number that is still 7 characters or
                // fewer is returned untouched, without parsing.
                if (value.length() <= 7) {
                    // Numbers of 7 digits or fewer are returned unchanged.
                    formattedNumber = number;
                } else {
                    try {
                        PhoneNumber phoneNumber = mUtil.parse(value, region);

                        // On an invalid or unparsable number the original input is returned, not
                        // the area-code-extended value, so the borrowed prefix is dropped.
                        if (!mUtil.isValidNumber(phoneNumber)) {
                            // Invalid numbers are returned unchanged.
                            formattedNumber = number;
                            sLog.d("Failed to convert invalid number ",
                                   LogHasher.logHasher(value), " for region ",
                                   region, " to E.164 format");
                        } else {
                            formattedNumber = mUtil.format(phoneNumber,
                                                           PhoneNumberFormat.E164);
                        }

                    } catch (NumberParseException e) {
                        formattedNumber = number;
                        sLog.i("Unable to convert ", LogHasher.logHasher(value));
                    }
                }

                return formattedNumber;
            }
        },
        NATIONAL() {
            @Override
            protected String formatPhoneNumber(String number,
                                               String region,
                                               String associatedE164Number) {
                String formattedNumber;

                try {
                    PhoneNumber phoneNumber = mUtil.parse(number, region);
                    // The national significant number has no country code, national prefix,
                    // punctuation or extension.
                    formattedNumber = mUtil.getNationalSignificantNumber(phoneNumber);
                } catch (NumberParseException e) {
                    formattedNumber =
                        CommPortalPhoneNumberUtil.formatDigitsOnly(number);
                    sLog.d("Error parsing number, returning ",
                           LogHasher.logHasher(formattedNumber));
                }

                return formattedNumber;
            }
        };

        protected abstract String formatPhoneNumber(String number,
                                                    String region,
                                                    String associatedE164Number);

        /**
         * Enum constants are created before this static field, but their bodies only read it when
         * a method runs, by which time it is set.
         */
        private static final PhoneNumberUtil mUtil =
            PhoneNumberUtil.getInstance();


    }

    /**
     * Retrieves the region code using libphonenumber.
     */
    private static String getRegionCode(Context applicationContext) {
        String regionCode = "US";

        try {

            // The branded TELEPHONE_COUNTRY_CODE is 44, the country code for the UK, so this code
            // returns the region code for the UK-region.
            // The region code is a 2 character string corresponding to an ISO 3166-1 standard
            // code, e.g. US, GB, AE (for those of you who are interested, this call just observes
            // which region the passed-in country code is the main code for).
            String countryRegionCode = PhoneNumberUtil.getInstance()
                                              .getRegionCodeForCountryCode(BrandingUtils.TELEPHONE_COUNTRY_CODE);

            // We can't set the region to ZZ
            if ("ZZ".equalsIgnoreCase(countryRegionCode)) {
                sLog.w("Unknown country code ", BrandingUtils.TELEPHONE_COUNTRY_CODE, " from branding - assume US");
            } else {
                regionCode = countryRegionCode;
            }
        } catch (Resources.NotFoundException e) {
            // Take the default value of regionCode.
        }

        // A branded region code takes precedence over the value above.
        return Constants.getString(applicationContext,
                                   "com.cysadex.cp.Gamma.RegionCode",
                                   regionCode);
    }

    /**
     * Constructor using the region code from the branding.
     */
    public CommPortalPhoneNumberUtil(Context applicationContext) {
        // The region is read once here. Callers refresh it through refreshRegionCode.
        this(getRegionCode(applicationContext));
    }

    public CommPortalPhoneNumberUtil(String regionCode) {
        sLog.i("New CommPortalPhoneNumberUtil with region ", regionCode);
        mEasRegion = regionCode;
    }

    /**
     * This should be called before every format* operation as it may change with branding. It is
     * not expected to change frequently so the HashMap cache should not need to be reset
     * frequently either.
     */
    public void refreshRegionCode(Context applicationContext) {
        String newCode = getRegionCode(applicationContext);
        // Cached display strings depend on the region, so the cache is replaced only when the
        // region actually changes.
        if (!newCode.equals(mEasRegion)) {
            sLog.i("New region code: ", mEasRegion, "->", newCode);
            synchronized (this) {
                mCacheDisplayNumbers = new HashMap<String, String>();
                // The region is updated after the cache is replaced.
                mEasRegion = newCode;
            }
        }
    }

    /**
     * If the passed in number is a valid number we will format it as a phone number; otherwise
     * return a formatted version of the passed in string of digits.
     */
    public String formatNumberToDisplay(String number) {
        sLog.v("formatNumberToDisplay");

        // Only display results are cached, keyed by the raw input string. The other formats are
        // recomputed on every call.
        synchronized (this) {
            String result = mCacheDisplayNumbers.get(number);
            if (result == null) {
                result = formatPhoneNumberString(number, NumberFormats.DISPLAY);
                mCacheDisplayNumbers.put(number, result);
            }
            return result;
        }
    }

    public String formatNumberToEdit(String number) {
        sLog.v("formatNumberToEdit");
        return formatPhoneNumberString(number, NumberFormats.EDIT);
    }

    public String formatNumberToStore(String number) {
        sLog.v("formatNumberToStore");
        // No associated number is passed, so the 7-digit area-code expansion never applies to
        // stored numbers.
        return formatPhoneNumberString(number, NumberFormats.E164);
    }

    public String formatNumberToSendToCommPortal(String number) {
        sLog.v("formatNumberToSendToCommPortal");
        return formatPhoneNumberString(number, NumberFormats.COMMPORTAL_CONTACT);
    }

    public String formatNumberAsE164(String number) {
        // Without an associated number, 7-digit numbers are not extended with an area code.
        return formatNumberAsE164(number, null);
    }

    public String formatNumberAsE164(String number, String associatedE164Number) {
        sLog.v("formatNumberAsE164");
        return formatPhoneNumberString(number,
                                       NumberFormats.E164,
                                       associatedE164Number);
    }

    public String formatNumberAsNationalDigitsOnly(String number) {
        // This returns national significant digits, or digits only when parsing fails.
        return formatPhoneNumberString(number, NumberFormats.NATIONAL);
    }

    /**
     * If the number is valid it will get the country code of the number and then work out if it's
     * corresponding region is in the current region (EAS), this means that if EAS region is set
     * to Germany (or 49), then +49 will be EAS region, but also +494 and +491 as they are also
     * for Germany (interesting)
     *
     * For E.164 numbers this should always get the correct answer as these numbers always contain
     * an international dialling code. However, for invalid numbers such as "11111", this will return
     * false.
     */
    public boolean isNumberInEasRegion(String number) {
        String easCountryFromPhoneNumber = null;
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            PhoneNumber easClientPhoneNumber = util.parse(number, mEasRegion);
            easCountryFromPhoneNumber =
                util.getRegionCodeForCountryCode(easClientPhoneNumber.getCountryCode());
        } catch (NumberParseException e) {
            sLog.w("Unable to parse number ", LogHasher.logHasher(number), " for region ", mEasRegion);
        }

        // This returns false when parsing failed (the country stays null) or when no region is
        // set. For example, with region "DE", "+4930..." maps code 49 to "DE" and returns true.
        return mEasRegion == null ? false :
                                    mEasRegion.equals(easCountryFromPhoneNumber);
    }

    /**
     * This does the best it can in determining if the number is an international number. If the
     * region of the phone number is different to the stored EAS region, then it is considered
     * international.
     */
    private static boolean isInternationalNumber(PhoneNumber phoneNumber, String region) {
        String numberRegion = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(
                                                                phoneNumber.getCountryCode());

        // If the region is null, we can't know if the number is international.
        if (region == null) {
            sLog.e("No stored EAS region");
        }

        // getRegionCodeForCountryCode returns "ZZ" for an unknown code and is never null here, so
        // a null region always counts as international. Only the main region of a country code is
        // compared. With region "CA", a number under code 1 maps to "US" and is treated as
        // international.
        boolean result = !numberRegion.equals(region);

        sLog.v("Phone number ", phoneNumber.toString(),
               " is ", result ? "" : "not ", " international");

        return result;
    }

    /**
     * For the following additional characters in phone numbers:
     *    P Pause             Stop dialing and wait for user confirmation. User confirmation is
     *                        usually done by pressing the "#" key.
     *    T Wait              Pause for 1 second.
     *    W Wait for credit   Pause until the user presses the "#" key.
     *    , Wait              Pause for 2 seconds.
     *    + International     Can be substituted for any normal international access code prefix,
     *                        followed by the destination country calling code.
     *    # Send              Send digits to end device after the next DTMF digit is sent (used most
     *                        commonly in telephone voice mail systems).
     *    * Star              Send digits to end device after the next DTMF digit is sent (usually
     *                        used in telephone voice mail systems).
     *
     * we want to treat them all as non-international. However libphonenumbers may not agree.
     *
     * Numbers beginning with one of these prefixes are not passed to libphonenumber; only the
     * prefix and the digits of the rest of the network portion are kept.
     */
    private static final String[] ADDITIONAL_PREFIXES =
            {"#", "*" };

    private String formatPhoneNumberString(String number,
                                           NumberFormats formatter) {
        return formatPhoneNumberString(number, formatter, null);
    }

    private String formatPhoneNumberString(String number,
                                           NumberFormats formatter,
                                           String associatedE164Number) {
        sLog.v("formatPhoneNumberString: ", LogHasher.logHasher(number), ", ", formatter);

        // Empty input is returned as is, without formatting.
        if (!Strings.isEmpty(number)) {

            // Numbers starting with '#' or '*' skip the chosen formatter entirely, whichever
            // format was asked for.
            if (beginsWithAdditionalCharacters(number)) {
                String postDialPortion = PhoneNumberUtils.extractPostDialPortion(number);
                // Get the network portion. This removes the following characters (see Android
                // source).
                //
                //     '('
                //     ')'
                //     '-'
                //     PAUSE   ','
                //     WAIT    ';'
                //     WILD    'N'
                //     WILD    'n'
                //     WILD    '.'
                //     '+'     If in the middle of the string.
                //
                // It does not remove pound or star
                String networkPortion = PhoneNumberUtils.extractNetworkPortion(number);
                // The network portion keeps '#' and '*', so its first character is the same prefix
                // that matched.
                char first = networkPortion.charAt(0);

                sLog.v("Number begins with ", first);

                // Everything after the prefix is reduced to digits. For example, "*67 (415)
                // 555-1234" becomes "*674155551234".
                networkPortion = first + formatDigitsOnly(networkPortion.substring(1));

                // Post-dial pauses and waits are re-appended unchanged. For example, "#123,456"
                // keeps ",456" after "#123".
                if (postDialPortion.length() != 0) {
                    networkPortion += postDialPortion;
                }

                number = networkPortion;

            } else {
                sLog.v("Number doesn't begin with an additional character");
                number = formatter.formatPhoneNumber(number, mEasRegion, associatedE164Number);
            }
        }
        return number;
    }

    // Called by formatPhoneNumberString
    private boolean beginsWithAdditionalCharacters(String phoneNumber) {
        sLog.v("beginsWithAdditionalCharacters: ", LogHasher.logHasher(phoneNumber));
        boolean beginsWithChar = false;

        for (String prefix : ADDITIONAL_PREFIXES) {
            if (phoneNumber.startsWith(prefix)) {
                sLog.v("Begins with ", prefix);
                beginsWithChar = true;
                break;
            }
        }

        return beginsWithChar;
    }

    // Formats the given phoneNumber by removing all none number symbols.
    public static String formatDigitsOnly(String phoneNumber) {
        // The '+' is removed too: "+44 20" gives "4420".
        return phoneNumber.replaceAll("[^0-9]+", "");
    }

    // Formats the given phoneNumber by removing all symbols other than digits and plus.
    public static String formatDigitsAndPlusOnly(String phoneNumber) {
        // Unlike the digits-only form, '+' is kept wherever it appears in the string.
        return phoneNumber.replaceAll("[^0-9+]+", "");
    }

    // Check if the given phoneNumber only contains digits and dialling characters. If it does,
    // then return the formatted phoneNumber. Otherwise return an empty string.
    public static String getNumberSearchString(String phoneNumber) {
        String numberSearchString = "";

        // Empty input, or any character outside digits, '+', '*', '#', ',', ';', space, '(', ')'
        // and '-', yields "". For example, "415-CALL" gives "".
        if ((phoneNumber.length() > 0) &&
            (phoneNumber.replaceAll("[^0-9+*#,; ()-]+", "").length() == phoneNumber.length())) {
            // Only digits and '+' survive, so "+1 (415) 555-1234" gives "+14155551234" and '*',
            // '#', ',' and ';' are dropped.
            numberSearchString = CommPortalPhoneNumberUtil.formatDigitsAndPlusOnly(phoneNumber);
        }

        return numberSearchString;
    }

    public String maybeFixBrokenInternationalisedNumber(String number) {

        // Numbers of 7 characters or fewer are never altered.
        if (number.length() > 7) {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();

            try {
                // If we think we can handle this as a national number then we shouldn't be trying
                // to turn it into an international number.
                if (!util.isValidNumber(util.parse(number, mEasRegion))) {
                    String prefixedNumber = '+' + number;
                    PhoneNumber parsedAsInt = util.parse(prefixedNumber, mEasRegion);
                    if (util.isValidNumber(parsedAsInt)) {
                        sLog.d("Fixed broken international number ", LogHasher.logHasher(number),
                                                               " with ", LogHasher.logHasher(prefixedNumber));
                        // Rewritten only when the '+' form is valid. The result is E.164,
                        // otherwise the input is returned unchanged.
                        number = util.format(parsedAsInt, PhoneNumberFormat.E164);
                    }
                }

            } catch (NumberParseException e) {
                // On a parse failure the number is returned as given.
                sLog.w("Unable to parse number ", LogHasher.logHasher(number), " for region ", mEasRegion);
            }
        }

        return number;
    }

    private HashMap<String, String> mCacheDisplayNumbers = new HashMap<String,String>();
    private String mEasRegion;
}
