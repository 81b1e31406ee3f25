/*
 * Receives the outcome of creating a group chat from a group contact. A successful result opens
 * that group conversation with the recipients given at construction; any other result shows a long
 * toast.
 */
package com.cysadex.im.frontend;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Gamma.R;
import com.cysadex.im.ChatConnectionResult;

import java.util.ArrayList;

public final class CreateMUCFromGroupContactResultReceiver extends ResultReceiver
{
  private final Activity mActivity;
  private final ArrayList<IMRecipient> mRecipients;
  public CreateMUCFromGroupContactResultReceiver(Handler handler,
                           Activity activity,
                           ArrayList<IMRecipient> recipients) {
    super(handler);
    mActivity = activity;
    mRecipients = recipients;
  }

  @Override
  protected void onReceiveResult(int resultCode, Bundle resultData) {
    // The result code is used as an ordinal of ChatConnectionResult, so the sender must pass a
    // valid ordinal; a value out of range throws ArrayIndexOutOfBoundsException.
    ChatConnectionResult result = ChatConnectionResult.values()[resultCode];
    if (result.isSuccess()) {
      // The new group conversation's id is read from the "conversation id" key of the result
      // bundle.
      String conversationId = resultData.getString("conversation id");
      IMHelper.showConversationForGroupChat(mActivity, mRecipients, conversationId);
    } else {
      ToastDisplayer toast = new ToastDisplayer(mActivity);
      toast.showToast(R.string.im_unable_to_create_group_chat, Toast.LENGTH_LONG);
    }
  }
}
