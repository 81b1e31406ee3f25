package com.cysadex.util;

import com.cysadex.log.Logger;

import java.util.Arrays;

/**
 * Helpers for plain strings and for lists stored in one string with "\0" between items, e.g.
 * "a\0b\0c" holds three items.
 */
public class Strings {

  private static final Logger sLog = new Logger(Strings.class);

  /**
   * Items of a separated list must not contain this character, or they would be split into several
   * items.
   */
  private static final String STRING_SEPARATOR = "\0";

  private Strings() {
  }

  /**
   * Returns true if a string is null or empty
   */
  public static boolean isEmpty(CharSequence str) {
    return str == null || str.length() == 0;
  }

  /**
   * Returns true if one of the strings is empty/null and other one is also empty/null or true if two strings are equal
   * 
   * @param firstString
   *          can be NULL
   * @param secondString
   *          can be NULL
   */
  public static boolean areEmptyOrEqual(String firstString, String secondString) {

    if (firstString == null) {

      return Strings.isEmpty(secondString);
    }
    else {

      // Null counts as empty here, so ("", null) and (null, "") both give true.
      return (Strings.isEmpty(firstString) && Strings.isEmpty(secondString)) || firstString.equals(secondString);
    }
  }

  /**
   * Joins an array of objects together to a common string delimited by commas
   * 
   * @param objects
   *          - The objects to be joined together to a single string
   * @return The string to which the array of objects was joined
   */
  public static String convertArrayToCommaDelimitedString(Object[] objects) {
    String arrayString = Arrays.toString(objects);
    // Arrays.toString gives "[a, b]". Dropping the brackets and every space gives "a,b", so spaces
    // inside elements are lost too. An empty array gives "".
    return arrayString.substring(1, arrayString.length() - 1).replaceAll(" ", "");
  }

  /**
   * Converts a string of boolean values (separated by commas) into a primitive boolean array.
   * 
   * @param commaseparatedList
   *          - The string of boolean values to be converted into a boolean array
   * @return The boolean array distilled from the provided string of boolean values
   */
  public static boolean[] convertCommaSeparatedStringToBooleanArray(String commaseparatedList) {
    sLog.v("Converting ", commaseparatedList, " to boolean array");
    // A null list throws here. split drops trailing empty entries, and "" gives one entry, which
    // is false.
    String[] stringArray = commaseparatedList.split(",");
    boolean tl_array[] = new boolean[stringArray.length];
    for (int i = 0; i < stringArray.length; i++) {
      // Only "true", in any case, gives true. " true" with a leading space gives false.
      tl_array[i] = Boolean.valueOf(stringArray[i]);
      sLog.v("Entry ", i, " of boolean array is ", tl_array[i]);
    }
    return tl_array;

  }

  /**
   * Adds a new item into a \0 delimited string (list) of string values
   * 
   * @param item
   *          - The item we wish to add to the string
   * @param separatedString
   *          - The string we are adding item to
   * @return The newly updated string
   */
  public static String addItemToSeparatedString(String item, String separatedString) {

    String newString = separatedString;
    // Adding an item that is already present returns the list unchanged, so items stay unique.
    if (!isValueInSeparatedString(item, separatedString)) {

      // An empty list gets no leading separator: adding "c" to "" gives "c", and to "a\0b" gives
      // "a\0b\0c".
      newString = ((isEmpty(separatedString)) ? "" : separatedString + STRING_SEPARATOR) + item;
    }

    return newString;
  }

  /**
   * Removes an entry in a \0 delimited string of string values
   * 
   * @param item
   *          - The item we wish to remove from the string
   * @param separatedString
   *          - The string we are removing the item from
   * @return The newly updated string
   */
  public static String removeItemFromSeparatedString(String item, String separatedString) {

    String newString = separatedString;
    if (isValueInSeparatedString(item, separatedString)) {

      // Wrapping the list in separators lets first, middle and last items match the same pattern.
      // Removing "a" from "a\0b" gives "\0a\0b\0", then "\0b\0", then "b" after the trims below.
      String tempString = (STRING_SEPARATOR + separatedString + STRING_SEPARATOR).replace(STRING_SEPARATOR + item
          + STRING_SEPARATOR, STRING_SEPARATOR);

      // Need to remove the separator off the end and beginning if the item has been removed from either end
      if (tempString.length() > 0 && tempString.charAt(tempString.length() - 1) == STRING_SEPARATOR.charAt(0)) {

        sLog.d("Remove the separator off the end");
        tempString = tempString.substring(0, tempString.length() - 1);
      }
      newString = tempString;
      // The length check matters when the only item is removed: "\0a\0" becomes "\0", then ""
      // after the end trim.
      if (newString.length() > 0 && newString.charAt(0) == STRING_SEPARATOR.charAt(0)) {

        sLog.d("Remove the separator off the beginning");
        newString = newString.substring(1, newString.length());
      }
    }

    return newString;
  }

  /**
   * Sees if an item is in a separated string or not (list, of string values).
   * 
   * @param item
   *          - The string value we wish to see is in the separated string
   * @param separatedString
   *          - The string in which we are looking for a value
   * @return true if the separated string contains the item
   */
  private static boolean isValueInSeparatedString(String item, String separatedString) {

    // The separators around both sides stop partial matches: "a" is not found in "ab\0c".
    boolean alreadyIn = (STRING_SEPARATOR + separatedString + STRING_SEPARATOR).contains(STRING_SEPARATOR + item
        + STRING_SEPARATOR);

    return alreadyIn;
  }

  /**
   * Converts a \0 delimited string to an array of string items that make up the list the string represents
   * 
   * @param separatedString
   *          - The delimited string we wish to convert to an array of items
   * @return The array of string values which were previously stored in the separated string
   */
  public static String[] convertSeparatedStringToArray(String separatedString) {
    String[] result = new String[0];

    if (!isEmpty(separatedString)) {
      // The separator is a plain character to the split regex. Trailing empty items are dropped,
      // and an empty or null list gives an empty array.
      result = separatedString.split(STRING_SEPARATOR);
    }

    return result;
  }
}
