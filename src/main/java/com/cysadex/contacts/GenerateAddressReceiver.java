/*
 * Receives the outcome of an IM address generation and relays it to a StartChatListener. On
 * success, the address given at construction goes to the success callback. Otherwise, the result's
 * string form goes to the failure callback.
 */
package com.cysadex.contacts;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.cysadex.im.ChatConnectionResult;
import com.cysadex.log.Logger;

/**
 * ResultReceiver for IM address generation results.
 */

public class GenerateAddressReceiver extends ResultReceiver
{
  private static final Logger sLog = new Logger(GenerateAddressReceiver.class);
  private final String mAddress;
  private final String mNickname;
  private final String mNumber;
  private final ChatHelper.StartChatListener mListener;

  public GenerateAddressReceiver(Handler handler, String address, String nickname, String number,
                                 ChatHelper.StartChatListener listener)
  {
    super(handler);
    mAddress = address;
    mNickname = nickname;
    mNumber = number;
    mListener = listener;
  }

  @Override
  protected void onReceiveResult(int resultCode, Bundle resultData)
  {
    // The result code is used as an ordinal of ChatConnectionResult, so a code outside 0 to
    // values().length - 1 throws ArrayIndexOutOfBoundsException; resultData is never read.
    ChatConnectionResult result = ChatConnectionResult.values()[resultCode];
    if (result.isSuccess())
    {
      sLog.i("IM address " + mAddress + " is generated for user: " + mNickname + " with number: " +
             mNumber);
      sLog.i("Starting chat with ", mAddress);
      mListener.onChatAddressGenerateSucceeded(mAddress);
    }
    else
    {
      mListener.onChatAddressGenerateFailed(result.toString());
    }
  }
}
