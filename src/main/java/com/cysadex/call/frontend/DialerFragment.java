/*
 * Collects a phone number on an on-screen keypad and passes it to CallHelper to place a call.
 * Keypad buttons inject synthetic key events into the number field. The field's text watcher then
 * refreshes the Add and Delete buttons, the cursor and the number's colour. The call helper, the
 * tone generator and any tel: pre-fill are set up in onActivityCreated, after onCreateView has
 * built the views. The source-number label is refreshed on resume and when the service connects.
 * Each call is started for a result, and onActivityResult either re-enables the Call button or
 * clears the number.
 */
package com.cysadex.call.frontend;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.autofit.et.lib.AutoFitEditText;
import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.DTMFToneTranslator;
import com.cysadex.call.OutgoingType;
import com.cysadex.common.Banana;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.CommonPreferences;
import com.cysadex.common.Constants;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.cp.Gamma.R;
import com.cysadex.ctd.MyPhone;
import com.cysadex.ctd.MyPhones;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.log.Logger;
import com.cysadex.settings.CallingModeCosOption;
import com.cysadex.util.Strings;
import com.cysadex.vm.exceptions.AccountException;

import org.koin.java.KoinJavaComponent;

/**
 * Used within the dialler activity to collect a number to call
 */
public class DialerFragment extends LoggedInFragment
{
  private static final Logger sLog = new Logger(DialerFragment.class);

  /**
   * Passed to both startCallForResult calls here and matched in onActivityResult to recognise
   * their results.
   */
  private static final int MAKE_CALL_ACTIVITY_REQUEST_CODE = 1;

  private final CommPortalPhoneNumberUtil mFormatter = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);

  private View mAddButton;
  private View mDeleteButton;
  private View mCallButton;
  private TextView mSourceTextView;
  /**
   * Assigned by ButterKnife.bind in onCreateView; left package-visible so
   * DialerFragment_ViewBinding can set and clear it.
   */
  @BindView(R.id.dialer_target_number)
  AutoFitEditText mDialedNumberView;
  private DisplayMetrics mDisplayMetrics;
  /**
   * Whether keypad presses play DTMF tones; read again from the system setting on every resume.
   */
  private boolean mPlayDtmf;
  /**
   * Stays null when tones are blocked or creation failed; because the instance is retained, it can
   * outlive a view rebuild and is released only in onDestroy.
   */
  private ToneGenerator mToneGenerator;
  /**
   * Created in onActivityCreated; the text watcher's emergency-number check and both call-starting
   * handlers depend on it.
   */
  private CallHelper mCallHelper;

  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    setHasOptionsMenu(true);
    // Keeps this fragment object across configuration changes, so fields such as mToneGenerator
    // persist while the views are rebuilt.
    setRetainInstance(true);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu)
  {
    // Drops any items already in the menu and inflates the dialer menu again, so only its items
    // are shown.
    menu.clear();
    getActivity().getMenuInflater().inflate(R.menu.dialer_activity_menu, menu);
    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);

    View fragmentView = inflater.inflate(R.layout.dialer_activity, container, false);
    ButterKnife.bind(this, fragmentView);
    mSourceTextView = fragmentView.findViewById(R.id.dialer_source_number);

    // Use the largest font size that fits, but no smaller than 60 pixels
    mDialedNumberView.setMinTextSize(60f);

    // DialerKeyListener limits typed input to characters a dialler accepts.
    mDialedNumberView.setKeyListener(DialerKeyListener.getInstance());
    // The watcher fires on every edit, including setText calls, so clearing or pre-filling the
    // field also updates the buttons, cursor and colour.
    mDialedNumberView.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        updateButtonEnabledness();
        updateCursorVisibility();
        checkEmergencyNumber(s.toString());
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });
    mDialedNumberView.setOnClickListener(v -> { mDialedNumberView.setCursorVisible(true); });
    // Returns false so the long press continues to the field's default handling, such as text
    // selection.
    mDialedNumberView.setOnLongClickListener(v -> { mDialedNumberView.setCursorVisible(true); return false; });

    mAddButton = fragmentView.findViewById(R.id.ctd_add);
    mCallButton = fragmentView.findViewById(R.id.ctd_call);
    mDeleteButton = fragmentView.findViewById(R.id.ctd_delete);
    View zero = fragmentView.findViewById(R.id.ctd_0);
    View one = fragmentView.findViewById(R.id.ctd_1);
    // Must be filled before the setupButton calls, because the voicemail icon on button 1 is sized
    // from the screen height.
    mDisplayMetrics = new DisplayMetrics();
    mParent.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

    // Setup the number buttons.
    setupButton(1, one, R.string.dialer_1_button_number, R.string.dialer_1_button_text);
    setupButton(2, fragmentView.findViewById(R.id.ctd_2), R.string.dialer_2_button_number, R.string.dialer_2_button_text);
    setupButton(3, fragmentView.findViewById(R.id.ctd_3), R.string.dialer_3_button_number, R.string.dialer_3_button_text);
    setupButton(4, fragmentView.findViewById(R.id.ctd_4), R.string.dialer_4_button_number, R.string.dialer_4_button_text);
    setupButton(5, fragmentView.findViewById(R.id.ctd_5), R.string.dialer_5_button_number, R.string.dialer_5_button_text);
    setupButton(6, fragmentView.findViewById(R.id.ctd_6), R.string.dialer_6_button_number, R.string.dialer_6_button_text);
    setupButton(7, fragmentView.findViewById(R.id.ctd_7), R.string.dialer_7_button_number, R.string.dialer_7_button_text);
    setupButton(8, fragmentView.findViewById(R.id.ctd_8), R.string.dialer_8_button_number, R.string.dialer_8_button_text);
    setupButton(9, fragmentView.findViewById(R.id.ctd_9), R.string.dialer_9_button_number, R.string.dialer_9_button_text);
    setupButton(0, zero, R.string.dialer_0_button_number, R.string.dialer_0_button_text);
    // Star and hash use 10 and 11 so that KEYCODE_0 + number in NumberOnClickListener gives
    // KEYCODE_STAR (7 + 10 = 17) and KEYCODE_POUND (7 + 11 = 18).
    setupButton(10, fragmentView.findViewById(R.id.ctd_star), R.string.dialer_star_button_number, R.string.dialer_star_button_text);
    setupButton(11, fragmentView.findViewById(R.id.ctd_hash), R.string.dialer_hash_button_number, R.string.dialer_hash_button_text);

    // The field is empty at this point, so Add and Delete start hidden and disabled.
    updateButtonEnabledness();

    // Long press on zero enters "+"
    zero.setOnLongClickListener(v -> {
      sLog.user("Long press 0 button (+)");
      keyPressed(v, KeyEvent.KEYCODE_PLUS);
      // Returning true consumes the long press, so no ordinary click adds a 0 after the "+".
      return true;
    });

    // Add and Call are switched on in onActivityCreated, once mCallHelper exists.
    mAddButton.setEnabled(false);
    mAddButton.setOnClickListener(v -> {
      sLog.user("Press Add button with number ", mDialedNumberView.getText());
      if (mDialedNumberView.length() != 0) {
        // Add to Contacts
        sLog.d("new contact details to add");
        mAddButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        try {
          mContactsInterface.getHelper().handleAddToContactPressed(getActivity(),
                                              mMailboxId,
                                              mDialedNumberView.getText().toString(),
                                              -1, // No callId in this case
                                              null, // No desired list
                                              mAccountInterface);
        } catch (AccountException e) {
          sLog.i("Account error");
          // The exception handles its own error reporting, using the parent activity.
          e.handle(mParent);
        }
      }
    });

    mCallButton.setEnabled(false);
    mCallButton.setOnClickListener(v -> {
      String target;
      if (mDialedNumberView.length() != 0) {
        // Phone number, make a call
        target = mDialedNumberView.getText().toString();
        sLog.user("Press Call button, call target: ", target);

        mCallButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        AnalyticsAgent.logEvent("Dialer make call");

        mCallHelper.startCallForResult(target,
                                       null,
                                       TabEnum.DIALER.name(),
                                       false,
                                       this,
                                       MAKE_CALL_ACTIVITY_REQUEST_CODE);
        // Disabled so a second tap cannot start another call while one is pending; it is
        // re-enabled by onActivityResult on RESULT_DID_NOT_MAKE_CALL, or by onResume.
        mCallButton.setEnabled(false);
      } else {
        // Display potentially stored number, but don't make a call
        String lastCallee = CommonPreferences.getString(mParent, "last target number", "");
        sLog.user("Press Call button, display target: ", lastCallee);

        AnalyticsAgent.logEvent("Dialer show last number");

        mDialedNumberView.setText(lastCallee);
        // Places the caret after the last character, so further key presses append to the recalled
        // number.
        mDialedNumberView.setSelection(mDialedNumberView.length());
        mDeleteButton.setPressed(false);
      }
    });

    mDeleteButton.setOnClickListener(v -> {
      sLog.user("Press Delete button");
      keyPressed(v, KeyEvent.KEYCODE_DEL);
    });

    // Long press on delete removes all entered digits
    mDeleteButton.setOnLongClickListener(v -> {
      sLog.user("Long press Delete button");
      // Goes through the text watcher, so Add and Delete are hidden again.
      mDialedNumberView.setText("");
      return true;
    });

    // Long press on star enters ","
    View star = fragmentView.findViewById(R.id.ctd_star);
    star.setOnLongClickListener(v -> {
      sLog.user("Long press * button (,)");
      keyPressed(v, KeyEvent.KEYCODE_COMMA);
      return true;
    });

    // Long press on hash enters ";"
    View hash = fragmentView.findViewById(R.id.ctd_hash);
    hash.setOnLongClickListener(v -> {
      sLog.user("Long press # button (;)");
      keyPressed(v, KeyEvent.KEYCODE_SEMICOLON);
      return true;
    });

    // Long press on 1 will dial the VM number
    one.setOnLongClickListener(v -> {
      final String vmNum = getVmNumber();
      // With no voicemail number the long press is not consumed, so normal long-press handling
      // goes ahead.
      if (Strings.isEmpty(vmNum)) {
        return false;
      }

      sLog.user("Long press Voicemail button");

      mCallButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

      AnalyticsAgent.logEvent("Dialer call VM");

      // The voicemail access number is converted to E.164 form before it is dialled.
      mCallHelper.startCallForResult(KoinJavaComponent.get(CommPortalPhoneNumberUtil.class).formatNumberAsE164(vmNum),
                                     null,
                                     TabEnum.DIALER.name(),
                                     false,
                                     this,
                                     MAKE_CALL_ACTIVITY_REQUEST_CODE);
      mCallButton.setEnabled(false);
      return true;
    });

    return fragmentView;
  }

  /**
   * An empty result means there is no voicemail number; it hides the icon on button 1 and disables
   * the long press.
   */
  private String getVmNumber()
  {
    return Constants.getString(getActivity(), "access number");
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // Must come before the tel: pre-fill below, because setText runs the watcher, and the
    // watcher's checkEmergencyNumber calls mCallHelper.
    mCallHelper = new CallHelper(mParent, mMailboxId);

    // It's safe to start making calls now
    mCallButton.setEnabled(true);
    mAddButton.setEnabled(true);

    // Create ToneGenerator to play keypad tones
    if ((mToneGenerator == null) && !Banana.blocked(getActivity(), Banana.Peel.TONES))
    {
      try
      {
        mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
      }
      catch (RuntimeException e)
      {
        sLog.exception("Failed to get a tone generator", e);
        mToneGenerator = null;
      }
    }

    // See whether the Dialler was launched with a tel: number to pre-populate
    Intent i = getActivity().getIntent();
    Uri uri = i.getData();

    // Only fills an empty field, so a number already entered or kept across recreation is not
    // overwritten.
    if ((uri != null) &&
        ("tel".equals(uri.getScheme())) &&
        (mDialedNumberView.length() == 0))
    {
      // For example, "tel:0123" yields "0123".
      String part = uri.getSchemeSpecificPart();
      sLog.i("Dialer pre-populated with number from intent " + part);
      mDialedNumberView.setText(part);
      updateButtonEnabledness();
      // Clears the intent data so a later onActivityCreated on the same activity does not fill the
      // number in again.
      i.setData(null);
    }
  }

  /**
   * Called when a keypad button is pressed - passes the key to the AutoFitEditText
   */
  private void keyPressed(View button, int keyCode)
  {
    button.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
    mDialedNumberView.onKeyDown(keyCode, event);
  }

  /**
   * Determine whether the callthrough source is VoIP, mobile or fixed line
   * and set the dialer text accordingly.
   */
  private void updateCTDSource()
  {
    sLog.d("updateCTDSource");
    // Without an account interface the label is left unchanged; onServiceConnected calls this
    // method again.
    if (mAccountInterface == null)
    {
      return;
    }
    try
    {
      OutgoingType callType = mAccountInterface.getOutgoingType(mMailboxId);
      if (callType == null)
      {
        return;
      }
      // Get the formatted account number
      ContentValues currentMailbox = mAccountInterface.getCurrentMailbox();
      // The current mailbox's own number, formatted for display, is passed into the label text.
      String formattedNumber = mFormatter.formatNumberToDisplay(currentMailbox.getAsString("number"));

      String ctdSource = null;
      // Get the callthrough source (if set)
      ContentValues mailbox = mAccountInterface.getMailboxData(mMailboxId);

      if (mailbox != null)
      {
        // ctdSource stays null when there is no mailbox data or no callthrough source for it.
        MyPhone source = MyPhones.getCTDSource(mailbox, mailbox.getAsString("number"), mParent);
        if (source != null)
        {
          ctdSource = source.getName();
        }
      }

      CallingModeCosOption callingModeCos = CallingModeCosOption.Companion.getForSubscriber(
                                                                           mAccountInterface,
                                                                           mMailboxId);
      // Update the dialler text
      if (callingModeCos.getSupportsNativeVoice() &&
          (callType == OutgoingType.MOBILE))
      {
        sLog.v("Doing cellular calling and using default behaviour so update dialer text");
        callType = OutgoingType.VOIP;
      }
      mSourceTextView.setText(callType.getDialerName(mParent, formattedNumber, ctdSource));
    }
    catch (AccountException e)
    {
      e.handle(mParent);
    }
  }

  /**
   * Show and enable the "Add to Contacts" and "Delete" buttons only when
   * digits have been entered.
   */
  private void updateButtonEnabledness()
  {
    // INVISIBLE rather than GONE keeps the buttons' space in the layout, so the keypad does not
    // shift as digits appear.
    boolean visible = (mDialedNumberView.length() > 0) ? true : false;
     mAddButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
     mAddButton.setEnabled(visible);
     mDeleteButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
     mDeleteButton.setEnabled(visible);
  }

  @Override
  public void onResume()
  {
    try
    {
      // The setting value 1 means tones are on; if the setting is missing, tones default to on.
      mPlayDtmf = (Settings.System.getInt(
          mParent.getContentResolver(),
          Settings.System.DTMF_TONE_WHEN_DIALING) == 1);
    }
    catch (Settings.SettingNotFoundException snfe)
    {
      mPlayDtmf = true;
    }

    // It's safe to start making calls now
    mCallButton.setEnabled(true);

    updateCTDSource();

    super.onResume();

    // Hide the cursor if it sits at the end of the number
    updateCursorVisibility();
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service)
  {
    super.onServiceConnected(name, service);

    // Refreshes the source label now that account data can be read.
    updateCTDSource();
  }

  /**
   * Sets the button's number and letter labels when those views exist, draws the voicemail icon on
   * button 1, and attaches a click listener that types this number.
   */
  private void setupButton(int number, View button, int numId, int textId)
  {
    TextView numView = button.findViewById(R.id.ctd_button_number);

    if (numView != null)
    {
      numView.setText(getString(numId));
    }

    TextView textView = button.findViewById(R.id.ctd_button_text);

    if (textView != null)
    {
      textView.setText(getString(textId));
    }

    if (number == 1)
    {
      ImageView vmIcon = button.findViewById(R.id.vm_icon);

      // Only display the voicemail icon if there is a voicemail number to dial
      if (Strings.isEmpty(getVmNumber()))
      {
        sLog.i("no vm number - hide icon");
        vmIcon.setVisibility(View.GONE);
      }
      else
      {
        // With a screen height of 2000 pixels: height = 30, strokeWidth = 3 and oneEleven = 13.5,
        // so width = (int)(67.5 + 3) + 1 = 71.
        int height = (int)(mDisplayMetrics.heightPixels*0.015);    // standard text size

        float strokeWidth = ((float)height)/10;
        // oneEleven is the unit of the icon: each oval is 2 units wide, the second oval starts 3
        // units in, and the whole shape is 5 units plus one stroke wide.
        float oneEleven = (((float)height)-strokeWidth)/2;
        int width = (int) (oneEleven*5 + strokeWidth) + 1; // Round up

        sLog.i("width ", width, " height ", height);

        Bitmap icon = Bitmap.createBitmap(width,
                                          height,
                                          Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(icon);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(ContextCompat.getColor(getActivity(), R.color.TEXT_COLOR_SECONDARY));
        p.setStrokeWidth(strokeWidth);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.BUTT);
        p.setStrokeJoin(Paint.Join.BEVEL);

        // Insetting by half a stroke keeps the outer edge of each stroke inside the bitmap.
        float offset = strokeWidth/2;

        c.drawOval(new RectF(offset,
                             offset,
                             offset+ 2*oneEleven, offset+2*oneEleven),
                   p);

        c.drawOval(new RectF(offset + 3*oneEleven, offset,
                             offset + 5*oneEleven, offset + 2*oneEleven),
                   p);
        // Joins the bottoms of the two ovals, from the centre of the first (1 unit) to the centre
        // of the second (4 units).
        c.drawLine(offset+oneEleven, offset +2*oneEleven,
                   offset+4*oneEleven, offset + 2*oneEleven,
                   p);

        vmIcon.setImageBitmap(icon);
      }
    }

    button.setOnClickListener(new NumberOnClickListener(number));
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    sLog.d("Creating menu bar");
    // Inflates the dialer menu here; onPrepareOptionsMenu clears the menu and inflates it again
    // before it is shown.
    inflater.inflate(R.menu.dialer_activity_menu, menu);
  }

  @Override
  public void onDestroy()
  {
    if (mToneGenerator != null)
    {
      // Releases the generator's audio resources; set to null so no later press tries to use it.
      mToneGenerator.release();
      mToneGenerator = null;
    }

    super.onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == MAKE_CALL_ACTIVITY_REQUEST_CODE) {
      // If no call was made the number is kept and Call is re-enabled; any other result clears the
      // field.
      if (resultCode == MakeCallActivity.RESULT_DID_NOT_MAKE_CALL) {
        mCallButton.setEnabled(true);
      } else {
        // Clear the number so another call can be made immediately
        sLog.d("Call completed so reset dialer number");
        mDialedNumberView.setText("");
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private class NumberOnClickListener implements View.OnClickListener
  {
    /**
     * 0 to 9 for digit keys, 10 for star and 11 for hash.
     */
    private final int mNumber;

    private NumberOnClickListener(int number)
    {
      mNumber = number;
    }

    @Override
    public void onClick(View view)
    {
      sLog.user("Press ", mNumber, " button");
      // Digit key codes run in order from KEYCODE_0, so 5 gives KEYCODE_0 + 5 = KEYCODE_5.
      keyPressed(view, KeyEvent.KEYCODE_0 + mNumber);
      // Clear any pressed state left on the delete button
      mDeleteButton.setPressed(false);

      if (mPlayDtmf &&
          (mToneGenerator != null))
      {
        // Plays the mapped tone for 100 milliseconds, only while the system DTMF setting is on and
        // a generator exists.
        mToneGenerator.startTone(DTMFToneTranslator.digitToToneType(mNumber), 100);
      }
    }
  }

  private void checkEmergencyNumber(String number)
  {
    // Numbers that CallHelper marks as native-only turn the text red; all other numbers use the
    // normal target colour.
    if (mCallHelper.isNativeOnlyNumber(number))
    {
      sLog.i("Currently entered number ", number, " to be called using native dialler - turn red");
      mDialedNumberView.setTextColor(ContextCompat.getColor(getActivity(), R.color.ctd_target_text_native_number));
    }
    else
    {
      mDialedNumberView.setTextColor(ContextCompat.getColor(getActivity(), R.color.ctd_target_text));
    }
  }

  /**
   * Hide the cursor when it sits at the end of the entered number.
   */
  private void updateCursorVisibility() {
    int length = mDialedNumberView.length();
    sLog.d("UpdatedCursorVisibility length=", length,
        " start=", mDialedNumberView.getSelectionStart(),
        " end=", mDialedNumberView.getSelectionEnd());
    // True only when nothing is selected and the caret is after the last character; the field's
    // click listeners show the cursor again.
    if (length == mDialedNumberView.getSelectionStart() &&
        length == mDialedNumberView.getSelectionEnd()) {
      mDialedNumberView.setCursorVisible(false);
    }
  }
}
