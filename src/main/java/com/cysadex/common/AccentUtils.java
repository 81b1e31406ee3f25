package com.cysadex.common;

import com.cysadex.log.Logger;

/**
 *  * Convert Unicode accented chars to unaccented chars ('A').
 *   */
public class AccentUtils {
    /**
     * Each accented character in UNICODE maps to the character at the same index here, so both
     * strings must be edited together, entry for entry.
     */
    private final static String PLAIN_ASCII=
        "AaEeIiOoUu"    // grave
        +"AaCcEeIiLlNnOoRrSsUuYyZz"  // acute
        +"AaEeIiOoUuYy"  // circumflex
        +"AaOoNn"        // tilde
        +"AaEeIiOoUuYy"  // umlaut
        +"AaUuCcSsTtOoUuLlOoAaOoSsSsAaEeIiOoUuGgAaEeIZziCcDdLlNnRrSsTtZzTt";  // carons etc.

    private final static String UNICODE=
        "\u00C0\u00E0\u00C8\u00E8\u00CC\u00EC\u00D2\u00F2\u00D9\u00F9"	// Grave
		+"\u00C1\u00E1\u0106\u0107\u00C9\u00E9\u00CD\u00ED\u0139\u013a\u0143\u0144\u00D3\u00F3\u0154\u0155\u015A\u015B\u00DA\u00FA\u00DD\u00FD\u0179\u017A"	// Acute
		+"\u00C2\u00E2\u00CA\u00EA\u00CE\u00EE\u00D4\u00F4\u00DB\u00FB\u0176\u0177"		// circumflex
		+"\u00C3\u00E3\u00D5\u00F5\u00D1\u00F1"		// Tilde
		+"\u00C4\u00E4\u00CB\u00EB\u00CF\u00EF\u00D6\u00F6\u00DC\u00FC\u0178\u00FF"		//Umlaut
		+"\u00C5\u00E5\u016E\u016F"		// Ring: A or U
		+"\u00C7\u00E7\u015E\u015F\u0162\u0163"		// Cedilla, comma or bar
		+"\u0150\u0151\u0170\u0171"		// Double acute
		+"\u0141\u0142"		// Strike out
		+"\u00D8\u00F8"		// Oe
		+"\u00C6\u00E6\u0152\u0153"		// Diphthongs
		+"\u00A7\u00A7"		// Section
		+"\u00DF\u00DF"		// Eszett
		+"\u0100\u0101\u0112\u0113\u012A\u012B\u014C\u014D\u016A\u016B"		// longums
		+"\u011E\u011F\u0104\u0105\u0118\u0119\u0130\u017B\u017C\u0131"		// other
		+"\u010C\u010D\u010E\u010F\u013D\u013E\u0147\u0148\u0158\u0159\u0160\u0161\u0164\u0165\u017D\u017E"		// CS:SK
		;

    private final static Logger sLog = new Logger(AccentUtils.class);


    private AccentUtils() {
    }

    /**
     * Remove all accents
     * @param input the string to convert
     * @return the string without any accents
     */
    public static String removeAccents(String input) {
        sLog.d("removeAccents");
        String output = "";
        int position;
        // A null input throws here; an empty input returns an empty string.
        int length = input.length();
        StringBuilder answer = new StringBuilder(length);
        for (int i=0;i<length;i++) {
            char testChar = input.charAt(i);
            // True only for values 0 to 127, which skips the table lookup for plain ASCII.
            if (((int)testChar & 127) == (int)testChar) {
                // Ascii character
                position = -1;
            } else {
                // Gives the first match, or -1 when the character is not in the table, in which
                // case it is copied unchanged.
                position = UNICODE.indexOf(testChar);
            }
            if (position>-1) {
                answer.append(PLAIN_ASCII.charAt(position));
            }
            else {
                answer.append(testChar);
            }
        }
        output = answer.toString();
        sLog.d("input string: ", input, ", output string: ", output);
        return output;
    }
}
