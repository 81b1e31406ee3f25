/*
 * Binder handed to local clients of the engine service, giving them the engine's interfaces. Ten
 * interface implementations are created once in the constructor from the EngineContext, and the
 * same instances are returned on every call. The remaining getters forward each call to the
 * EngineContext, so clients get whatever it returns at that moment, including null where marked
 * @Nullable.
 */
package com.cysadex.engine;

import android.os.Binder;

import androidx.annotation.Nullable;

import com.cysadex.call.AudioRouteManager;
import com.cysadex.call.CallsInterface;
import com.cysadex.call.CallsInterfaceImpl;
import com.cysadex.call.SipRegistrationInterface;
import com.cysadex.calllog.CallListInterface;
import com.cysadex.contacts.ContactsInterface;
import com.cysadex.contacts.ContactsSyncInterface;
import com.cysadex.ctd.CTDCallInterface;
import com.cysadex.im.IMProcessor;
import com.cysadex.login.PasswordResetInterface;
import com.cysadex.login.SelfProvisioningInterface;
import com.cysadex.meeting.AccessionMeetingInterface;
import com.cysadex.rating.NotificationChecker;

/**
 * The local Binder that clients may bind to, giving access to the
 * engine's interfaces.
 */
class LocalBinder extends Binder implements LocalBinderInterface
{
  /**
   * Kept for the getters that delegate on each call rather than returning a cached instance.
   */
  private final EngineContext mContext;
  
  private final LoginInterfaceImpl                    mLoginInterface;
  private final ContactsSyncInterfaceImpl             mContactsSyncInterface;
  private final CtdCallInterfaceImpl                  mCTDCallInterface;
  private final CallManagerInterfaceImpl              mCallManagerInterface;
  private final CurrentCallsInterfaceImpl             mCallJumpInterface;
  private final SelfProvisioningInterfaceImpl         mSelfProvisioning;
  private final PasswordResetInterface                mPasswordReset;
  private final SASAnalyticsInterface                 mSASAnalyticsInterface;
  private final SessionInterface                      mSessionInterface;
  private final CallsInterface                        mCallsInterface;

  LocalBinder(EngineContext context)
  {
    mContext = context;
    // Receives this binder while it is still being built. Fields assigned after this line, such as
    // mCallsInterface, stay null until the constructor finishes.
    mLoginInterface = new LoginInterfaceImpl(this, context);
    mContactsSyncInterface = new ContactsSyncInterfaceImpl(context);
    mCTDCallInterface = new CtdCallInterfaceImpl(context);
    mCallManagerInterface = new CallManagerInterfaceImpl(this, context);
    mCallJumpInterface = new CurrentCallsInterfaceImpl(context);
    mSelfProvisioning = new SelfProvisioningInterfaceImpl(context);
    // PasswordReset, SASAnalytics, Session and Calls are held by interface type, so this class can
    // use only their interface methods.
    mPasswordReset = new PasswordResetInterfaceImpl(context);
    mSASAnalyticsInterface = new SasAnalyticsInterfaceImpl(context);
    mSessionInterface = new SessionInterfaceImpl(context);
    mCallsInterface = new CallsInterfaceImpl(context);
  }

  @Nullable
  @Override
  public IMProcessor getImProcessor()
  {
    return mContext.getIMProcessor();
  }

  @Nullable
  @Override
  public AccessionMeetingInterface getMeetingInterface()
  {
    return mContext.getAccessionMeetingProcessor();
  }

  @Override
  public MessageListInterface getMessageListInterface()
  {
    return mContext.getMessageListInterface();
  }

  @Override
  public LoginInterface getLoginInterface()
  {
    return mLoginInterface;
  }
  
  @Override
  public AccountManagementInterface getAccountInterface()
  {
    return mContext.getAccountManagementInterface();
  }
  
  @Override
  public ContactsInterface getContactsInterface()
  {
    return mContext.getContactsInterface();
  }
  
  @Override
  public ContactsSyncInterface getContactsSyncInterface()
  {
    return mContactsSyncInterface;
  }
    
  @Override
  public CTDCallInterface getCTDCallInterface()
  {
    return mCTDCallInterface;
  }
  
  @Override
  public CallManagerInterface getCallManagerInterface()
  {
    return mCallManagerInterface;
  }
  
  @Override
  public CurrentCallsInterface getCurrentCallsInterface()
  {
    return mCallJumpInterface;
  }
  
  @Override
  public SelfProvisioningInterface getSelfProvisioningInterface()
  {
    return mSelfProvisioning;
  }
  
  @Override
  public PasswordResetInterface getPasswordResetInterface()
  {
    return mPasswordReset;
  }

  @Override
  public CallsInterface getCallsInterface()
  {
    return mCallsInterface;
  }

  @Override
  public CallListInterface getCallListInterface()
  {
    return mContext.getCallListInterface();
  }

  @Override
  public SASAnalyticsInterface getSASAnalyticsInterface()
  {
    return mSASAnalyticsInterface;
  }
  
  @Override 
  public SessionInterface getSessionInterface()
  {
    return mSessionInterface;
  }
  /**
   * Returns the SIP manager itself, whereas getGlobalSipRegistrationInterface takes its result
   * from a different context getter.
   */
  @Override
  public SipRegistrationInterface getSipRegistrationInterface() { return mContext.getSipManager(); }

  @Override
  public SipRegistrationInterface getGlobalSipRegistrationInterface() { return mContext.getSipRegistrationInterface();  }

  /**
   * Dereferences the SIP manager directly, so this throws NullPointerException if the context
   * returns no SIP manager.
   */
  @Override
  public AudioRouteManager getAudioRouteManager() { return mContext.getSipManager().getAudioRouteManager(); }
  
  @Override
  public NotificationChecker getNotificationChecker()
  {
    return mContext.getNotificationChecker();
  }

  @Override
  public EngineContextInterface getEngineContextInterface()
  {
    return mContext;
  }
}
