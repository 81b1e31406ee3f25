/*
 * Passes a password reset request on by starting a RequestPasswordResetEmailTask with the engine
 * context, the callback and the email. The method returns once the task is started, so the outcome
 * is left to the task and the callback it was given.
 */
package com.cysadex.engine;

import androidx.annotation.NonNull;

import com.cysadex.log.Logger;
import com.cysadex.login.PasswordResetInterface;
import com.cysadex.login.RequestPasswordResetEmailCallback;

public class PasswordResetInterfaceImpl implements PasswordResetInterface
{
  private static final Logger sLog = new Logger(PasswordResetInterfaceImpl.class);

  private final EngineContext mContext;

  PasswordResetInterfaceImpl(EngineContext context)
  {
    mContext = context;
  }

  @Override
  public void requestPasswordResetEmail(@NonNull String email,
                                        @NonNull RequestPasswordResetEmailCallback callback)
  {
    sLog.d("requestPasswordResetEmail");

    new RequestPasswordResetEmailTask(mContext, callback, email).execute();
  }
}
