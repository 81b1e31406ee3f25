package com.cysadex.contacts.frontend;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Fragment which allows users to pick a number for some contact.  User is able to search and
 * browse their contact list, and can pick any number of any of their contacts.  Once they've done
 * so, we close the activity and relay the number back to whoever started the activity.
 */
public class ChooseContactNumberFragment extends AbstractContactsListFragment
{
  private final static Logger sLog = new Logger(ChooseContactNumberFragment.class);

  // Keys for retrieving display numbers during orientation change.
  private static final String DISPLAY_NUMBER_KEYS = "display_number_keys";
  /**
   * Keys and values are saved as two parallel arrays, where entry i of the values belongs to entry
   * i of the keys.
   */
  private static final String DISPLAY_NUMBER_VALUES = "display_number_values";
  // The mapping from display name to value name that needs to persist during orientation changes.
  private Map<String, String> mDisplayNumbers;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null)
    {
      String[] keys = savedInstanceState.getStringArray(DISPLAY_NUMBER_KEYS);
      // A missing keys array means nothing was saved, so mDisplayNumbers stays null.
      if (keys != null)
      {
        String[] values = savedInstanceState.getStringArray(DISPLAY_NUMBER_VALUES);
        mDisplayNumbers = new HashMap<>(keys.length);
        for (int i = 0; i < keys.length; ++i)
        {
          mDisplayNumbers.put(keys[i], values[i]);
        }
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Store our display number mappings.
    if (mDisplayNumbers != null)
    {
      String[] emptyKeyArray = {};
      // keySet order is captured once and the values are filled in that same order, keeping the
      // two arrays aligned. For example, {"a"->"1", "b"->"2"} saves keys [a, b] and values [1, 2].
      String[] keys = mDisplayNumbers.keySet().toArray(emptyKeyArray);
      outState.putStringArray(DISPLAY_NUMBER_KEYS, keys);

      String[] values = new String[keys.length];
      int i = 0;
      for (String key : keys)
      {
        values[i] = mDisplayNumbers.get(key);
        ++i;
      }
      outState.putStringArray(DISPLAY_NUMBER_VALUES, values);
    }
  }

  /**
   * Has the user pick a number for this contact, using ChooseNumberDialog, and returns the chosen
   * number via setResultAndFinish.
   *
   * @param contactLookupUri A {@link android.net.Uri} representing the contact the user clicked.
   */
  private void pickAndChoosePhoneNumber(Uri contactLookupUri)
  {
    sLog.d("pickAndChoosePhoneNumber for ", contactLookupUri);

    // The chosen number and the contact name come back through setResultAndFinish.
    ChooseNumberDialog.maybeShowDialog(mParent, contactLookupUri, this::setResultAndFinish, false);
  }

  /**
   * Returns the real number stored for the given display number.
   *
   * @param displayNumber The number as presented to the user
   * @return Real number
   */
  public String getResultFromDisplayNumber(String displayNumber)
  {
    return mDisplayNumbers.get(displayNumber);
  }

  /**
   * Return the number to whoever started this activity as the result and finish the activity.
   *
   * @param number If this is null the user cancelled what they were doing and so just return
   * RESULT_CANCELED.  If not, take that number and return it as the result.
   */
  public void setResultAndFinish(String number, String contactName)
  {
    // Number and name go through LogHasher before logging, so they are never written raw.
    sLog.i("User has chosen a number: ", LogHasher.logHasher((number)), " for name ",
           LogHasher.logHasher(contactName));
    String outcome;

    if (number != null)
    {
      sLog.d("User has picked a contact");
      Intent resultIntent = new Intent();

      // The caller reads these extras by key, so both sides must use the same strings.
      resultIntent.putExtra("com.cysadex.cp.Gamma.ContactNumber", number);
      resultIntent.putExtra("com.cysadex.cp.Gamma.ContactNameKey", contactName);

      mParent.setResult(Activity.RESULT_OK, resultIntent);
      outcome = "Completed";
    }
    else
    {
      sLog.i("User has not chosen a number");
      mParent.setResult(Activity.RESULT_CANCELED);
      outcome = "Cancelled";
    }
    // This analytics event is logged for both outcomes, before the activity finishes.
    AnalyticsAgent.logEvent("Call Manager change forwarding number with contact",
                            "Action completed",
                            outcome);

    mParent.finish();
  }

  @Override
  protected void handleUserShortClickOnContact(Uri contactUri)
  {
    pickAndChoosePhoneNumber(contactUri);
  }

  @Override
  protected void handleUserShortClickOnLargeBGContact(View itemView,
                                                      ContactsListData contactsListData)
  {
    final List<String> numbers = contactsListData.getNumbers();
    // A large BG contact must have exactly one number, which is returned directly with no chooser
    // dialog. Zero or several numbers throw.
    if (numbers.size() != 1)
    {
      throw new IllegalStateException("Expected BG contact to have precisely one number.");
    }

    setResultAndFinish(numbers.get(0), contactsListData.getDisplayName());
  }

  @Override
  protected void handleUserShortClickOnGroupContact(long groupRowId)
  {
    // showGroupContacts returns false, so group contacts never appear here and reaching this
    // throws.
    throw new IllegalStateException();
  }

  @Override
  protected boolean contextMenuSupported()
  {
    return false;
  }

  @Override
  boolean greyOutMergedContacts()
  {
    return false;
  }

  @Override
  boolean onlyShowContactsWithNumbers()
  {
    return true;
  }

  @Override
  boolean onlyShowContactsWithChatAddresses()
  {
    return false;
  }

  @Override
  boolean showLargeBGContacts()
  {
    return true;
  }

  @Override
  boolean showGroupContacts()
  {
    return false;
  }
}
