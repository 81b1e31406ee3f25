/*
 * Reads the vCard file named by the intent's data URI on a background task and parses it into one
 * list of ContactData per card. Once the cards are parsed and the inherited accountInterface is
 * set, it asks the user to confirm, then adds the cards one by one on a second background task.
 * The parse task and onServiceConnected both call maybeShowConfirmation, and it acts only when
 * both inputs are present, so the dialog appears after whichever finishes last. The static parse
 * chain runs unfold over the raw lines, then decode, splitUnescaped or unescape on each property
 * value.
 */
package com.cysadex.contacts.frontend;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.widget.Toast;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.ContactEditUtils;
import com.cysadex.contacts.ContactsSyncInterface;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.koin.java.KoinJavaComponent;

/**
 * Imports the vCard file given as the intent's data (from VCardSearch, or from another app) as
 * new CommPortal contacts, after the user confirms. Each card's name, phone numbers and email
 * addresses are kept; import stops when the account's maximum number of contacts is reached.
 */
public class VCardActivity extends LoggedInActivity
{
  private static final Logger sLog = new Logger(VCardActivity.class);

  /** The parsed cards, null until the file has been read. */
  private List<ArrayList<ContactData>> mCards;
  /**
   * Taken from the binder on connect and cleared on disconnect. importCards triggers a contacts
   * sync only if this is non-null when the import loop ends.
   */
  private ContactsSyncInterface mContactsSyncInterface;
  /**
   * Non-null once the confirmation has been built, which stops maybeShowConfirmation from building
   * a second dialog. onDestroy dismisses it so it does not outlive the activity.
   */
  private AlertDialog mDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Without a URI there is nothing to read, so the activity closes before any task or dialog is
    // created.
    final Uri uri = getIntent().getData();
    if (uri == null)
    {
      sLog.w("No vCard file given");
      finish();
      return;
    }

    // The file is read off the main thread. onPostExecute runs on the main thread, so mCards is
    // only ever set there.
    new AsyncTask<Void, Void, List<ArrayList<ContactData>>>()
    {
      @Override
      protected List<ArrayList<ContactData>> doInBackground(Void... params)
      {
        // Starts as an empty list, so a null stream or a read failure reaches onPostExecute as
        // zero cards rather than null. maybeShowConfirmation then shows the 'none' toast and
        // finishes.
        List<ArrayList<ContactData>> cards = new ArrayList<>();
        // try-with-resources closes the stream whether parse returns or throws.
        try (InputStream is = getContentResolver().openInputStream(uri))
        {
          if (is != null)
          {
            // The whole file is read as UTF-8 text. Quoted-printable values naming another CHARSET
            // are decoded again inside parse.
            cards = parse(new InputStreamReader(is, StandardCharsets.UTF_8));
          }
        }
        catch (IOException | SecurityException e)
        {
          // A SecurityException here comes from the content resolver refusing access to the URI.
          // It is handled like a read error, so the user sees the 'none' toast.
          sLog.e("Failed to read vCard file: ", e);
        }
        return cards;
      }

      @Override
      protected void onPostExecute(List<ArrayList<ContactData>> cards)
      {
        sLog.i(cards.size(), " vCards read");
        mCards = cards;
        // This may run before or after the service binds. If the service is not bound yet,
        // onServiceConnected shows the dialog later.
        maybeShowConfirmation();
      }
    }.execute();
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service)
  {
    super.onServiceConnected(name, service);
    // The binder must be the engine's LocalBinderInterface. The sync interface is kept for the
    // sync that runs after an import.
    mContactsSyncInterface = ((LocalBinderInterface) service).getContactsSyncInterface();
    // Covers the case where parsing finished before the service bound.
    maybeShowConfirmation();
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    super.onServiceDisconnected(name);
    mContactsSyncInterface = null;
  }

  @Override
  protected void onDestroy()
  {
    if (mDialog != null)
    {
      mDialog.dismiss();
    }
    super.onDestroy();
  }

  /**
   * Asks the user to confirm the import, once the file is read and the service is bound.
   */
  private void maybeShowConfirmation()
  {
    // Returns until both the cards and accountInterface exist. It also returns once a dialog has
    // been made or the activity is finishing, so the prompt is never shown twice.
    if (mCards == null || accountInterface == null || mDialog != null || isFinishing())
    {
      return;
    }

    // An empty list means the file could not be read or held no card with a name, number or
    // address.
    if (mCards.isEmpty())
    {
      new ToastDisplayer(this).showToast(R.string.vcard_import_none, Toast.LENGTH_LONG);
      finish();
      return;
    }

    // The plural form is chosen by the card count. The count and the brand name then fill the
    // message's two placeholders.
    mDialog = new AlertDialog.Builder(this)
      .setTitle(R.string.vcard_import_title)
      .setMessage(getResources().getQuantityString(R.plurals.vcard_import_confirm,
                                                   mCards.size(),
                                                   mCards.size(),
                                                   getString(R.string.BRAND_NAME)))
      .setPositiveButton(R.string.global_Continue, (dialog, which) ->
      {
        sLog.user("Confirmed vCard import");
        // Cancelling, either by the button or by backing out of the dialog, finishes the activity
        // without importing anything.
        importCards();
      })
      .setNegativeButton(R.string.global_Cancel, (dialog, which) ->
      {
        sLog.user("Cancelled vCard import");
        finish();
      })
      .setOnCancelListener(dialog -> finish())
      .create();
    mDialog.show();
  }

  private void importCards()
  {
    // These values are read on the main thread before the task starts. cards holds the parsed list
    // for the task to use.
    final ContactsHelper contactsHelper = contactsInterface.getHelper();
    final String mailboxNumber = accountInterface.getMailboxData(mailboxId).getAsString("number");
    final List<ArrayList<ContactData>> cards = mCards;

    new AsyncTask<Void, Void, Integer>()
    {
      // Set when the contact limit stops the loop. onPostExecute reads it to add the 'already at
      // maximum' toast.
      private boolean mFull;

      @Override
      protected Integer doInBackground(Void... params)
      {
        ContactEditUtils contactEditUtils = KoinJavaComponent.get(ContactEditUtils.class);
        int imported = 0;
        for (ArrayList<ContactData> card : cards)
        {
          // The limit is checked before each card, so an import of 10 cards into an account with
          // room for 3 adds 3 and then sets mFull. Losing accountInterface during the import also
          // stops the loop as if the account were full.
          if (accountInterface == null ||
              !contactsHelper.canAddMoreContacts(mailboxId, accountInterface))
          {
            mFull = true;
            break;
          }
          contactEditUtils.addNewContact(card, mailboxNumber);
          imported++;
        }

        // One sync is triggered after the whole batch rather than one per card, and only when at
        // least one card was added.
        if (imported > 0 && mContactsSyncInterface != null)
        {
          mContactsSyncInterface.triggerContactsSync(mailboxId, true);
        }
        return imported;
      }

      @Override
      protected void onPostExecute(Integer imported)
      {
        sLog.i("Imported ", imported, " of ", cards.size(), " vCards");
        AnalyticsAgent.logEvent("Contacts imported");
        ToastDisplayer toaster = new ToastDisplayer(VCardActivity.this);
        // The limit toast is queued before the count toast. accountInterface is needed again here
        // to read the maximum shown in the message.
        if (mFull && accountInterface != null)
        {
          toaster.showToast(getString(R.string.contacts_already_at_maximum,
                                      getString(R.string.BRAND_NAME),
                                      contactsHelper.getMaxNumContacts(mailboxId, accountInterface)),
                            Toast.LENGTH_LONG);
        }
        toaster.showToast(getResources().getQuantityString(R.plurals.vcard_imported,
                                                           imported,
                                                           imported),
                          Toast.LENGTH_LONG);
        finish();
      }
    }.execute();
  }

  /**
   * Reads the cards (vCard 2.1, 3.0 and 4.0) from the reader. Only the name (N, else FN), phone
   * numbers (TEL) and email addresses (EMAIL) are kept; a card with none of them is skipped.
   *
   * @return for each card, its details in the form ContactEditUtils.addNewContact takes.
   */
  static List<ArrayList<ContactData>> parse(Reader reader) throws IOException
  {
    // card is null outside a BEGIN:VCARD ... END block, so lines between cards are ignored.
    // formattedName and hasName are reset for each new card.
    List<ArrayList<ContactData>> cards = new ArrayList<>();
    ArrayList<ContactData> card = null;
    String formattedName = null;
    boolean hasName = false;

    for (String line : unfold(new BufferedReader(reader)))
    {
      // A line without a colon, such as a blank line, is not a property and is skipped.
      int colon = line.indexOf(':');
      if (colon < 0)
      {
        continue;
      }

      // e.g. "item1.TEL;TYPE=CELL,VOICE" - the group prefix is dropped.
      String[] nameAndParams = line.substring(0, colon).split(";");
      // For 'item1.TEL;TYPE=CELL' the name is 'TEL'. When there is no group, indexOf returns -1,
      // so substring(0) keeps the whole name.
      String name = nameAndParams[0].substring(nameAndParams[0].indexOf('.') + 1)
                                    .toUpperCase(Locale.US);
      // params is all the text before the colon, name and group included. For example,
      // 'ITEM1.TEL;TYPE=CELL,VOICE' is searched for keywords such as CELL, WORK or PREF. The same
      // search works for the bare 2.1 form 'TEL;CELL' and the 3.0/4.0 'TYPE=' form.
      String params = line.substring(0, colon).toUpperCase(Locale.US);
      // The split is at the first colon only, so a value that is itself a URI keeps its own
      // colons.
      String value = line.substring(colon + 1);

      // A second BEGIN before an END starts a new card, and the unfinished card is discarded.
      if (name.equals("BEGIN") && value.trim().equalsIgnoreCase("VCARD"))
      {
        card = new ArrayList<>();
        formattedName = null;
        hasName = false;
      }
      else if (card == null)
      {
        continue;
      }
      else if (name.equals("END"))
      {
        // FN is used only when no N line gave a given or family name. Its whole text goes into the
        // given-name slot at index 0, so the name row comes first on the card.
        if (!hasName && !Strings.isEmpty(formattedName))
        {
          card.add(0, new ContactData(StructuredName.CONTENT_ITEM_TYPE, null, false, 0, true,
                                      new String[] { formattedName, null, null, null, null }));
        }
        // A card with no name, number or address is dropped.
        if (!card.isEmpty())
        {
          cards.add(card);
        }
        card = null;
      }
      else if (name.equals("N"))
      {
        // Family;Given;Additional;Prefix;Suffix
        String[] parts = splitUnescaped(decode(value, nameAndParams));
        // For example, 'Doe;Jane;;Dr.;' gives family 'Doe' and given 'Jane'. The additional,
        // prefix and suffix parts are not kept.
        String family = parts.length > 0 ? parts[0] : "";
        String given = parts.length > 1 ? parts[1] : "";
        if (!Strings.isEmpty(family) || !Strings.isEmpty(given))
        {
          hasName = true;
          // Each N line with a name adds its own name row at the front of the card.
          card.add(0, new ContactData(StructuredName.CONTENT_ITEM_TYPE, null, false, 0, true,
                                      new String[] { given, family, null, null, null }));
        }
      }
      else if (name.equals("FN"))
      {
        // FN is only remembered here. It is used at END if the card has no N name.
        formattedName = unescape(decode(value, nameAndParams)).trim();
      }
      else if (name.equals("TEL"))
      {
        String number = unescape(decode(value, nameAndParams)).trim();
        // vCard 4.0 can give TEL as a 'tel:' URI. The scheme is matched ignoring case and removed,
        // so 'TEL:+1555' keeps '+1555'.
        if (number.regionMatches(true, 0, "tel:", 0, 4))
        {
          number = number.substring(4);
        }
        if (!number.isEmpty())
        {
          // PREF anywhere before the colon marks the number as preferred.
          card.add(new ContactData(Phone.CONTENT_ITEM_TYPE, null, params.contains("PREF"),
                                   phoneType(params), true, number));
        }
      }
      else if (name.equals("EMAIL"))
      {
        String address = unescape(decode(value, nameAndParams)).trim();
        if (!address.isEmpty())
        {
          // WORK wins when both WORK and HOME appear; with neither, the type is TYPE_OTHER.
          int type = params.contains("WORK") ? Email.TYPE_WORK :
                     params.contains("HOME") ? Email.TYPE_HOME : Email.TYPE_OTHER;
          card.add(new ContactData(Email.CONTENT_ITEM_TYPE, null, params.contains("PREF"), type,
                                   true, address));
        }
      }
    }
    return cards;
  }

  /**
   * The checks run in order: FAX beats CELL, CELL beats WORK, and WORK beats HOME. So
   * 'TYPE=WORK,CELL' gives TYPE_MOBILE, 'TYPE=HOME,FAX' gives TYPE_FAX_HOME, and no keyword gives
   * TYPE_OTHER.
   */
  private static int phoneType(String params)
  {
    int type;
    if (params.contains("FAX"))
    {
      type = params.contains("HOME") ? Phone.TYPE_FAX_HOME : Phone.TYPE_FAX_WORK;
    }
    else if (params.contains("CELL"))
    {
      type = Phone.TYPE_MOBILE;
    }
    else if (params.contains("WORK"))
    {
      type = Phone.TYPE_WORK;
    }
    else if (params.contains("HOME"))
    {
      type = Phone.TYPE_HOME;
    }
    else
    {
      type = Phone.TYPE_OTHER;
    }
    return type;
  }

  /**
   * Joins folded lines (continued by a leading space or tab) and quoted-printable soft line breaks
   * (a line ending with '=').
   */
  private static List<String> unfold(BufferedReader reader) throws IOException
  {
    List<String> lines = new ArrayList<>();
    StringBuilder current = null;
    String line;
    while ((line = reader.readLine()) != null)
    {
      // A continuation line loses its single leading space or tab and is appended to the logical
      // line it continues.
      if (current != null && !line.isEmpty() && (line.charAt(0) == ' ' || line.charAt(0) == '\t'))
      {
        current.append(line, 1, line.length());
      }
      else if (current != null && current.length() > 0 && current.charAt(current.length() - 1) == '=' &&
               current.toString().toUpperCase(Locale.US).contains("QUOTED-PRINTABLE"))
      {
        // This applies only when the logical line mentions QUOTED-PRINTABLE. The trailing '=' is
        // removed and the next line is appended unchanged, so 'NOTE;QUOTED-PRINTABLE:ab=' followed
        // by 'cd' becomes '...:abcd'.
        current.setLength(current.length() - 1);
        current.append(line);
      }
      else
      {
        if (current != null)
        {
          lines.add(current.toString());
        }
        current = new StringBuilder(line);
      }
    }
    // Adds the last logical line, which the loop only adds when a following line starts.
    if (current != null)
    {
      lines.add(current.toString());
    }
    return lines;
  }

  /**
   * Decodes a quoted-printable value in the charset its parameters name (UTF-8 by default).
   */
  private static String decode(String value, String[] params)
  {
    boolean quotedPrintable = false;
    String charset = "UTF-8";
    // These are the split name-and-parameter pieces, so both the bare 2.1 'QUOTED-PRINTABLE' and
    // 'ENCODING=QUOTED-PRINTABLE' match. The CHARSET value keeps its original case.
    for (String param : params)
    {
      String upper = param.toUpperCase(Locale.US);
      if (upper.equals("ENCODING=QUOTED-PRINTABLE") || upper.equals("QUOTED-PRINTABLE"))
      {
        quotedPrintable = true;
      }
      else if (upper.startsWith("CHARSET="))
      {
        charset = param.substring("CHARSET=".length());
      }
    }
    if (!quotedPrintable)
    {
      return value;
    }

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      // An escape needs two characters after the '='. For example, '=C3=A9' writes the bytes 0xC3
      // and 0xA9, which decode in UTF-8 to one character. A non-hex pair is written as it stands.
      if (c == '=' && i + 2 < value.length())
      {
        try
        {
          bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
          i += 2;
          continue;
        }
        catch (NumberFormatException e)
        {
          // Not an escape: kept as it is.
        }
      }
      // Any other character is written as one byte, the low 8 bits of the char.
      bytes.write(c);
    }
    try
    {
      return bytes.toString(charset);
    }
    catch (UnsupportedEncodingException e)
    {
      // An unknown charset name falls back to UTF-8 instead of losing the value.
      return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Splits a structured value at the semicolons that are not escaped, unescaping each part.
   */
  private static String[] splitUnescaped(String value)
  {
    List<String> parts = new ArrayList<>();
    StringBuilder part = new StringBuilder();
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      // An escaped character, including '\;', is copied with its backslash so it does not split
      // the value. unescape then removes the backslash from each part.
      if (c == '\\' && i + 1 < value.length())
      {
        part.append(c).append(value.charAt(++i));
      }
      else if (c == ';')
      {
        parts.add(unescape(part.toString()).trim());
        part.setLength(0);
      }
      else
      {
        part.append(c);
      }
    }
    // The last part is always added, so a value with no ';' gives one part and 'a;' gives two ('a'
    // and '').
    parts.add(unescape(part.toString()).trim());
    return parts.toArray(new String[0]);
  }

  private static String unescape(String value)
  {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      if (c == '\\' && i + 1 < value.length())
      {
        char next = value.charAt(++i);
        // '\n' or '\N' becomes a newline, and any other escaped character stands for itself, so
        // '\,' gives ','. A lone trailing backslash is kept.
        result.append(next == 'n' || next == 'N' ? '\n' : next);
      }
      else
      {
        result.append(c);
      }
    }
    return result.toString();
  }
}
