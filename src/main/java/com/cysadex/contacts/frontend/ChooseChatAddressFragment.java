package com.cysadex.contacts.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.fragment.app.FragmentTransaction;

import com.cysadex.common.frontend.AccessionDialogFragment;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import java.util.Arrays;
import java.util.List;

/**
 * A Fragment which allows users to pick a chat address for some contact. User is able to search and
 * browse their contact list, and can pick any chat address of any of their contacts.
 * Once they've done so, we close the activity and relay the chat address back to whoever started
 * the activity.
 */
public class ChooseChatAddressFragment extends AbstractContactsListFragment
{
  private static final Logger sLog = new Logger(ChooseChatAddressFragment.class);

  // State that needs to persist during orientation changes.
  private List<String> mChatAddresses;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // This restores the addresses saved under "chat_addresses". Arrays.asList returns a fixed-size
    // list backed by that array.
    if (savedInstanceState != null && savedInstanceState.getStringArray("chat_addresses") != null)
    {
      mChatAddresses = Arrays.asList(savedInstanceState.getStringArray("chat_addresses"));
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (mChatAddresses != null)
    {
      outState.putStringArray("chat_addresses", mChatAddresses.toArray(new String[0]));
    }
  }

  /**
   * Handle the short click of a user's selection, pop up a dialog to allow a user to
   * choose from that contact's chat addresses.
   *
   * @param contactLookupUri A {@link Uri} representing the contact the user clicked.
   */
  private void pickAndChooseChatAddress(Uri contactLookupUri)
  {
    sLog.d("pickAndChooseChatAddress for ", contactLookupUri);
    try
    {
      // Merged contacts are rejected before any addresses are read, so the chooser never opens for
      // them.
      if (mContactDisplayUtils.isMergedContact(contactLookupUri))
      {
        // If the user tries to link an already linked group of contacts tell them it's already
        // linked and return.

        //noinspection ConstantConditions
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The transaction goes on the back stack so that back dismisses the dialog by popping it.
        ft.addToBackStack(null);
        AlreadyLinkedDialog alreadyLinkedDialog = AlreadyLinkedDialog.newInstance();

        alreadyLinkedDialog.setTargetFragment(this, 0);

        alreadyLinkedDialog.show(ft, "AlreadyLinkedDialogFragment");

        return;
      }

      // The list is replaced on every pick, so it always holds the most recently clicked contact's
      // addresses.
      mChatAddresses = mContactDisplayUtils.getChatAddresses(contactLookupUri);

      if (mChatAddresses.isEmpty())
      {
        // This should never happen because the list only shows contacts with chat addresses, so
        // picking a contact with no chat addresses is an unexpected error.
        sLog.e("User unexpectedly selected contact with no chat address");
        return;
      }

      sLog.user("Picked contact with a chat address: ", mChatAddresses);

      //noinspection ConstantConditions
      FragmentTransaction ft = getFragmentManager().beginTransaction();
      ft.addToBackStack(null);

      ChooseChatAddressDialog chooseChatAddressDialog =
          ChooseChatAddressDialog.newInstance(mChatAddresses);

      // The target fragment is used to allow easy callback to relay the chat address back to the
      // activity for onward transmission to whoever started this activity
      chooseChatAddressDialog.setTargetFragment(this, 0);

      // This tag matches ChooseChatAddressDialog.TAG.
      chooseChatAddressDialog.show(ft, "ChooseNumberDialogFragment");
    }
    catch (ContactNotFoundException e)
    {
      // A lookup failure is only logged. No dialog appears and the activity stays open.
      sLog.e("User managed to select a contact which couldn't be found!");
    }
  }

  /**
   * Return the chat address to whoever started this activity as the result and finish the activity.
   *
   * @param chatAddress If this is null the user cancelled what they were doing and so just return
   * RESULT_CANCELED.  If not, take that chatAddress and return it as the result.
   */
  private void setResultAndFinish(String chatAddress)
  {
    if (chatAddress != null)
    {
      sLog.i("User has chosen a chat address: ", chatAddress);
      Intent resultIntent = new Intent();
      // The caller reads the address from this extra key, so both sides must use the same string.
      resultIntent.putExtra("com.cysadex.cp.Gamma.ChatAddressKey", chatAddress);
      mParent.setResult(Activity.RESULT_OK, resultIntent);
    }
    else
    {
      sLog.i("User has cancelled choosing a chat address");
      mParent.setResult(Activity.RESULT_CANCELED);
    }
    // finish runs in both branches, so the activity closes after a cancel as well.
    mParent.finish();
  }

  @Override
  protected void handleUserShortClickOnContact(Uri contactUri)
  {
    pickAndChooseChatAddress(contactUri);
  }

  @Override
  protected void handleUserShortClickOnGroupContact(long groupRowId)
  {
    // showGroupContacts returns false, so group contacts never appear here and reaching this
    // throws.
    throw new IllegalStateException();
  }

  @Override
  protected void handleUserShortClickOnLargeBGContact(View itemView,
                                                      ContactsListData contactsListData)
  {
    // showLargeBGContacts returns false, so large BG contacts never appear here and reaching this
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
    // Merged contacts are shown greyed, matching their rejection in pickAndChooseChatAddress.
    return true;
  }

  @Override
  boolean onlyShowContactsWithNumbers()
  {
    return false;
  }

  @Override
  boolean onlyShowContactsWithChatAddresses()
  {
    // Only contacts with chat addresses are listed, which is why an empty address list is logged
    // as an error rather than handled.
    return true;
  }

  @Override
  boolean showLargeBGContacts()
  {
    return false;
  }

  @Override
  boolean showGroupContacts()
  {
    return false;
  }


  /**
   * Simple dialog to allow users to choose which of the chosen contact's chat addresses they want
   * to link.
   */
  public static class ChooseChatAddressDialog extends AccessionDialogFragment
  {
    private static final String TAG = "ChooseNumberDialogFragment";
    private static final String CHAT_ADDRESS_ARRAY_KEY = "chatAddresses";

    public static ChooseChatAddressDialog newInstance(List<String> numbers)
    {
      ChooseChatAddressDialog dialog = new ChooseChatAddressDialog();

      Bundle args = new Bundle();
      // List order is kept in the array, so the row index clicked in the dialog maps back to the
      // same address.
      args.putStringArray(CHAT_ADDRESS_ARRAY_KEY,
                          numbers.toArray(new String[numbers.size()]));
      dialog.setArguments(args);
      return dialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle bundle)
    {
      super.onCreateDialog(bundle);

      final String[] chatAddresses = getArguments().getStringArray(CHAT_ADDRESS_ARRAY_KEY);
      String cancel = getString(R.string.global_Cancel);

      // Create the builder
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

      // Here we make a list out of the chat addresses and display them to the user
      ArrayAdapter<String> numbersAdapter = new ArrayAdapter<>(getActivity(),
                                                               android.R.layout.simple_list_item_1,
                                                               chatAddresses);
      // integer is the clicked row, an index into chatAddresses in the same order as the adapter.
      builder.setAdapter(numbersAdapter, (dInterface, integer) -> {
        sLog.user("Chose to link with chat address: ", chatAddresses[integer]);

        // This relies on the target fragment set by the caller. The hosting activity is finished
        // before this dialog is dismissed.
        ChooseChatAddressFragment target = ((ChooseChatAddressFragment) getTargetFragment());
        target.setResultAndFinish(chatAddresses[integer]);
        dInterface.dismiss();
      }).setTitle(R.string.contacts_select_address_to_link_title)
             .setNegativeButton(cancel, (dInterface, integer) -> {
               sLog.user("Cancelled pick to link with chat address dialog");
               // Cancel closes only this dialog; the list activity stays open for another pick.
               dInterface.cancel();
             });
      return builder.create();
    }
  }

  /**
   * Dialog to inform users that the selected contact(s) are already linked.
   */
  public static class AlreadyLinkedDialog extends AccessionDialogFragment
  {
    private static final String TAG = "AlreadyLinkedDialogFragment";

    public static AlreadyLinkedDialog newInstance()
    {
      return new AlreadyLinkedDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle)
    {
      super.onCreateDialog(bundle);
      String confirm = getString(R.string.global_OK);
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      // OK just closes the dialog, and nothing is sent back to the target fragment.
      return builder.setMessage(R.string.contacts_already_linked_chat)
                             .setPositiveButton(confirm,
                                                (dialog1, which) -> dialog1.dismiss())
                             .create();
    }
  }
}
