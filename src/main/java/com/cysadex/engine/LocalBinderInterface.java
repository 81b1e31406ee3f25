/*
 * Contract for the engine service's binder. Because it extends IBinder, an implementation can be
 * returned where Android expects a binder, and clients then call its getters for each engine
 * interface. Only getMeetingInterface is marked nullable here, though the implementing class also
 * marks getImProcessor nullable.
 */
package com.cysadex.engine;

import android.os.IBinder;

import androidx.annotation.Nullable;

import com.cysadex.call.AudioRouteManager;
import com.cysadex.call.CallsInterface;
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
 * Engine service binder.
 *
 * The services can be obtained using the getXxxxInterface methods.
 */
public interface LocalBinderInterface extends IBinder
{
  IMProcessor getImProcessor();
  @Nullable
  AccessionMeetingInterface getMeetingInterface();
  MessageListInterface getMessageListInterface();
  LoginInterface getLoginInterface();
  AccountManagementInterface getAccountInterface();
  ContactsInterface getContactsInterface();
  ContactsSyncInterface getContactsSyncInterface();
  CTDCallInterface getCTDCallInterface();
  CallManagerInterface getCallManagerInterface();
  CurrentCallsInterface getCurrentCallsInterface();
  SelfProvisioningInterface getSelfProvisioningInterface();
  PasswordResetInterface getPasswordResetInterface();
  CallsInterface getCallsInterface();
  CallListInterface getCallListInterface();
  SASAnalyticsInterface getSASAnalyticsInterface();
  SessionInterface getSessionInterface();
  /**
   * This getter and getGlobalSipRegistrationInterface return the same type but are taken from
   * different EngineContext getters in the implementation.
   */
  SipRegistrationInterface getSipRegistrationInterface();
  SipRegistrationInterface getGlobalSipRegistrationInterface();
  AudioRouteManager getAudioRouteManager();
  NotificationChecker getNotificationChecker();
  /**
   * Gives clients the engine context itself, for needs that the individual getters do not cover.
   */
  EngineContextInterface getEngineContextInterface();
}
