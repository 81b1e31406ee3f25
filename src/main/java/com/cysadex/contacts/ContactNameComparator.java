package com.cysadex.contacts;

import com.cysadex.log.Logger;

import java.util.Comparator;

/**
 * A class to compare {@link ContactName}s.
 * <p>
 * Null names sort first, then CommPortal contacts before others, then by
 * name ignoring case.
 */
public class ContactNameComparator implements Comparator<ContactName> {

  private static final Logger sLog = new Logger(ContactNameComparator.class);

  @Override
  public int compare(ContactName lhs, ContactName rhs) {
    int result = 0;
    // A null name sorts before any non-null one. Two nulls are equal.
    if (lhs == null && rhs == null) {
      result = 0;
      sLog.d("Both names null");
    } else if (lhs == null) {
      result = -1;
      sLog.d("First name null");
    } else if (rhs == null) {
      result = 1;
      sLog.d("Second name null");
    } else {
      // Compare CommPortalness
      result = compareCPness(lhs, rhs);

      if (result == 0) {
        result = compareNames(lhs, rhs);
      }
    }
    return result;
  }

  private int compareCPness(ContactName lhs, ContactName rhs) {
    int result = 0;

    // Compare CommPortalness
    if (lhs.isCommPortal() != rhs.isCommPortal()) {
      sLog.d("CommPortalness different");
      // CommPortal contacts sort before others.
      if (lhs.isCommPortal()) {
        result = -1;
        sLog.d("First contact name CommPortal contact");
      } else {
        result = 1;
        sLog.d("Second contact name CommPortal contact");
      }
    }

    return result;
  }

  private int compareNames(ContactName lhs, ContactName rhs) {
    int result = 0;

    // A missing name sorts before any present one, and two missing names compare as 0. If the
    // names are equal the result is 0. Names that differ only by case also compare as 0.
    if (lhs.getName() == null || rhs.getName() == null) {
      result = (lhs.getName() == null) ? ((rhs.getName() == null) ? 0 : -1) : 1;
    } else if (!lhs.getName().equals(rhs.getName())) {
      sLog.d("Different names - order alphabetically");
      result = lhs.getName().compareToIgnoreCase(rhs.getName());
    }

    return result;
  }
}
