/*
 * Lists every main-screen tab with its title and icon resources, and gives each constant its own
 * rule for whether the account allows it and which fragment to build for it. Callers ask
 * isTabSupported, which wraps the per-tab isTabEnabled, handles an AccountException against the
 * activity and then rethrows it. getDefault uses those checks to pick the opening tab: a branded
 * string resource names a preferred tab, and a fixed fallback order is tried when that name is
 * invalid or unsupported. Tabs with counters override getBadgeNumberChanger with a lambda that
 * reads the count each time it runs; the rest report zero.
 */
package com.cysadex.global.frontend;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.cysadex.call.frontend.DialerFragment;
import com.cysadex.calllog.frontend.CallLogFragment;
import com.cysadex.callmanager.frontend.BCMFragment;
import com.cysadex.callmanager.frontend.ECMFragment;
import com.cysadex.callmanager.frontend.ICMFragment;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.ResourceVariants;
import com.cysadex.contacts.frontend.ContactsListFragment;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.MessageListInterface;
import com.cysadex.engine.notifications.MissedCallIntent;
import com.cysadex.im.IMUtils;
import com.cysadex.im.frontend.IMChatSignInFragment;
import com.cysadex.im.frontend.IMCurrentChatsFragment;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.main.phone.PhoneFragment;
import com.cysadex.meeting.frontend.MeetingsFragment;
import com.cysadex.settings.frontend.SettingsFragment;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.frontend.InboxListFragment;
import com.cysadex.vm.frontend.TrialTourFragment;

import org.koin.java.KoinJavaComponent;

/**
 * Class containing for each tab, it's: 
 * - fragment class, 
 * - content name, 
 * - content icon
 * 
 */
public enum TabEnum
{
  CONTACTS (R.string.contacts_tab_title, R.drawable.tab_contacts)
  {
    @Override
    public boolean isTabEnabled(Context context,
                                AccountManagementInterface accountInterface,
                                long mailboxId) throws AccountException
    {
      // Depends only on the mailbox's contacts permission; an AccountException from the query
      // passes straight to the caller.
      boolean enabled = accountInterface.isContactsTabAllowed(mailboxId);
      sLog.d("Contacts tab enabled? ", enabled);
      return enabled;
    }

    @Override
    protected Fragment getFragment(Context context)
    {
      return new ContactsListFragment();
    }
  },

  DIALER (R.string.dialer_tab_title, R.drawable.tab_phone)
  {
    @Override
    public boolean isTabEnabled(Context context,
                                AccountManagementInterface accountInterface,
                                long mailboxId) throws AccountException
    {
      // These three queries feed only the log line below, yet they still run, so an
      // AccountException from any of them escapes even though the returned value does not depend
      // on them.
      boolean phoneRemoteAllowed = accountInterface.isPhoneRemoteAllowed(mailboxId);
      boolean voipAllowed = accountInterface.isVoipAllowed(mailboxId);
      boolean nativeVoiceAllowed = accountInterface.isNativeVoiceAllowed(mailboxId);
      // The bundled dialer tab is never shown.
      boolean enabled = false;
      sLog.d("Dialer tab enabled? ", enabled,
             ", USE_NATIVE_DIALER: ", true,
             ", voipAllowed: ", voipAllowed,
             ", phoneRemoteAllowed: ", phoneRemoteAllowed,
             ", nativeVoiceAllowed: ", nativeVoiceAllowed);
      return enabled;
    }

    @Override
    protected Fragment getFragment(Context context)
    {
      return new DialerFragment();
    }
  },

  CHAT (R.string.chats_title, R.drawable.tab_chat)
  {
    @Override
    public BadgeNumberChanger getBadgeNumberChanger(final Context context,
                                                    final MessageListInterface messageListInterface,
                                                    final long mailboxId)
    {
      // The count is read when the lambda runs, not when it is built, so each call reports the
      // unread chat count at that moment.
      return () -> IMUtils.getUnreadCount(context);
    }

    @Override
    protected Fragment getFragment(Context context)
    {
      // The choice is fixed when the fragment is created: signing in later needs a newly created
      // fragment to get the chats list instead of the sign-in screen.
      boolean isSignedIn = IMHelper.shouldBeSignedIn(context);
      return isSignedIn ? new IMCurrentChatsFragment() : new IMChatSignInFragment();
    }

    @Override
    public boolean isTabEnabled(Context context,
                                AccountManagementInterface accountInterface,
                                long mailboxId) throws AccountException
    {
      // Decided by the IM setting for the context alone; the account interface and mailbox are not
      // consulted.
      boolean enabled = IMHelper.isIMEnabled(context);
      sLog.d("Chat tab enabled? ", enabled);
      return enabled;
    }
  },

  MEETINGS (R.string.meetings_activity_title, R.drawable.tab_meetings)
  {
    @Override
    public boolean isTabEnabled(Context context,
                                AccountManagementInterface accountInterface,
                                long mailboxId) throws AccountException
    {
      // Both the build-wide branding switch, resolved through Koin, and the mailbox permission
      // must allow meetings; the && stops before querying the account when branding forbids it.
      boolean enabled = KoinJavaComponent.get(BrandingUtils.class).isAccessionMeetingAllowed() &&
                        accountInterface.isAccessionMeetingAllowed(mailboxId);
      return enabled;
    }

    @Override
    public Fragment getFragment(Context context)
    {
      return new MeetingsFragment();
    }
  },

  CALLLOG (R.string.call_log_tab_title, R.drawable.tab_history)
  {
    @Override
    public boolean isTabEnabled(Context context,
                                AccountManagementInterface accountInterface,
                                long mailboxId) throws AccountException
    {
      // Queried only for the log; an AccountException here still propagates, which also affects
      // PHONE because PHONE calls this method.
      boolean callingPossible = accountInterface.isCallingPossible(mailboxId);
      // The call log tab is not allowed, so the tab is never shown.
      boolean enabled = false;
      sLog.d("Call History tab enabled? ", enabled,
             ", ALLOW_CALL_LOG_TAB: ", false,
             ", callingPossible: ", callingPossible);
      return enabled;
    }

    @Override
    public BadgeNumberChanger getBadgeNumberChanger(Context context,
                                                    final MessageListInterface messageListInterface,
                                                    final long mailboxId)
    {
      return ()->
      {
        int result = 0;
        // Each call asks MissedCallIntent for the mailbox's triggered state; when none is recorded
        // it returns null and the badge shows 0, otherwise the stored number of missed calls.
        MissedCallIntent.MissedCallMailbox callMailbox =
          (MissedCallIntent.MissedCallMailbox)MissedCallIntent.get().triggered(context, mailboxId);
                
        if (callMailbox != null)
        {
          result = callMailbox.getNumMissedCalls();
        }
        return result;
      };
    }

    @Override
    protected Fragment getFragment(Context context)
    {
       return new CallLogFragment();
    }
  },

  INBOX (R.string.voicemails_tab_title, R.drawable.tab_vm)
  {
    @Override
    public boolean isTabEnabled(Context context,
                                AccountManagementInterface accountInterface,
                                long mailboxId) throws AccountException
    {
      // Follows the mailbox's voicemail permission only.
      boolean enabled = accountInterface.isVoicemailAllowed(mailboxId);
      sLog.d("Voicemail tab enabled? ", enabled);
      return enabled;
    }
    
    @Override
    public BadgeNumberChanger getBadgeNumberChanger(final Context context,
                                                    final MessageListInterface messageListInterface,
                                                    final long mailboxId)
    {
      // The unread count comes back as a long and is narrowed to int for the badge; it is re-read
      // from the message list on each call.
      return () -> (int)messageListInterface.getUnreadMessageCount();
    }

    @Override
    protected Fragment getFragment(Context context)
    {
      // Voicemail and faxes both use InboxListFragment, through separate factory methods, and
      // share the tab_vm icon.
      return InboxListFragment.oldInboxFragment();
    }
  },

  FAXES (R.string.faxes_tab_title, R.drawable.tab_vm)
  {
    @Override
    public boolean isTabEnabled(Context context,
                                AccountManagementInterface accountInterface,
                                long mailboxId) throws AccountException
    {
      // Follows the mailbox's fax permission only.
      boolean enabled = accountInterface.isFaxesAllowed(mailboxId);
      sLog.d("Faxes tab enabled? ", enabled);
      return enabled;
    }
    
    @Override
    public BadgeNumberChanger getBadgeNumberChanger(final Context context,
                                                    final MessageListInterface messageListInterface,
                                                    final long mailboxId)
    {
      // Same unread counter as INBOX, taken from whichever message list interface the caller
      // passes in.
      return () -> (int)messageListInterface.getUnreadMessageCount();
    }

    @Override
    protected Fragment getFragment(Context context)
    {
      return InboxListFragment.faxFragment();
    }
  },
  
  /**
   * ECM, ICM and BCM share one title and one icon; only the account check and the fragment class
   * differ, so if the account allows several they carry identical labels.
   */
  ECM (R.string.call_manger_tab_title, R.drawable.tab_callmanager)
  {
    @Override
    public boolean isTabEnabled(Context context, AccountManagementInterface accountInterface, long mailboxId) throws AccountException
    {
      boolean enabled = accountInterface.isECMAllowed(mailboxId);
      sLog.d("ECM tab enabled? ", enabled);
      return enabled;
    }

    @Override
    public Fragment getFragment(Context context)
    {
      return new ECMFragment();
    }
  },
  
  ICM (R.string.call_manger_tab_title, R.drawable.tab_callmanager)
  {
    @Override
    public boolean isTabEnabled(Context context, AccountManagementInterface accountInterface, long mailboxId) throws AccountException
    {
      boolean enabled = accountInterface.isICMAllowed(mailboxId);
      sLog.d("ICM tab enabled? ",enabled);
      return enabled;
    }

    @Override
    public Fragment getFragment(Context context)
    {
      return new ICMFragment();
    }
  },

  BCM (R.string.call_manger_tab_title, R.drawable.tab_callmanager)
  {
    @Override
    public boolean isTabEnabled(Context context, AccountManagementInterface accountInterface, long mailboxId) throws AccountException
    {
      boolean enabled = accountInterface.isBCMAllowed(mailboxId);
      sLog.d("BCM tab enabled? ",enabled);
      return enabled;
    }

    @Override
    public Fragment getFragment(Context context)
    {
      return new BCMFragment();
    }
  },
  
  /**
   * isTabEnabled always returns false here, so isTabSupported always reports it unsupported and
   * getDefault can never pick it.
   */
  CALL_MANAGER_TOUR (R.string.call_manger_tab_title, R.drawable.tab_callmanager)
  {
    @Override
    public Fragment getFragment(Context context)
    {
      return new TrialTourFragment();
    }

    @Override
    public boolean isTabEnabled(Context context, AccountManagementInterface accountInterface, long mailboxId) throws AccountException
    {
      return false;
    }
  },

  /**
   * Needs no account query, so its isTabEnabled declares no exception; getDefault uses it as the
   * final fallback for the same reason.
   */
  SETTINGS (R.string.settings_activity_title, R.drawable.tab_settings)
  {
    @Override
    protected Fragment getFragment(Context context)
    {
      return new SettingsFragment();
    }

    @Override
    public boolean isTabEnabled(Context context,
                                AccountManagementInterface accountInterface,
                                long mailboxId)
    {
      // The settings tab is always shown.
      return true;
    }
  },
  
  PHONE (R.string.phone_tab_title, R.drawable.tab_phone)
  {
    @Override
    public boolean isTabEnabled(Context context,
                                AccountManagementInterface accountInterface,
                                long mailboxId) throws AccountException
    {
      // CALLLOG's check returns false, so the result equals INBOX's check; CALLLOG still runs
      // first, so its account query can throw before INBOX is asked.
      boolean enabled = CALLLOG.isTabEnabled(context, accountInterface, mailboxId) ||
                        INBOX.isTabEnabled(context, accountInterface, mailboxId);
      return enabled;
    }

    @Override
    protected Fragment getFragment(Context context)
    {
      return PhoneFragment.newInstance();
    }
  };
  
  /**
   * Stores the raw resource ids; a title id is mapped further only when read through
   * getTabNameResId.
   */
  TabEnum(int tabNameResId, int tabIconResId)
  {
    mTabNameResId = tabNameResId;
    mTabIconResId = tabIconResId;
  }
  
  /**
   * 
   * @param accountInterface the AccountManagementInterface to use
   * @param mailboxId the current mailbox Id
   * @param activity the activity we're on
   * @return the default tab to open
   */
  public static TabEnum getDefault(AccountManagementInterface accountInterface, long mailboxId, Activity activity)
  {
    TabEnum found = null;
    try
    {
      // The branded string must hold a constant name spelled exactly as declared, such as "INBOX",
      // because valueOf is case-sensitive.
      String brandedFirstTimeLaunchTab = activity.getString(R.string.BRAND_1ST_TIME_LAUNCH_SCREEN);
      
      // Test if the first time launch tab is valid.
      try
      {
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
        // null; both are caught below, so a bad branded value falls back instead of failing
        // startup.
        found = TabEnum.valueOf(brandedFirstTimeLaunchTab);
      }
      catch (Exception exception)
      {
        sLog.e("Branded default tab ", brandedFirstTimeLaunchTab, " not valid: exception ", exception);
        found = null;
      }
  
      // If we haven't found it, search for the first of the tabs we'd prefer.
      if (found != null && !found.isTabSupported(accountInterface, mailboxId, activity))
      {
        found = null;
      }
      
      if (found == null)
      {
        // Fallback order: contacts, voicemail, dialer, chat, the three call managers, call log,
        // meetings, then settings, which needs no check and so always ends the chain. DIALER and
        // CALLLOG return false from isTabEnabled, so they are passed over, though their account
        // queries still run and can throw.
        if (CONTACTS.isTabSupported(accountInterface, mailboxId, activity))
        {
          found = CONTACTS;
        }
        else if (INBOX.isTabSupported(accountInterface, mailboxId, activity))
        {
          found = INBOX;
        }
        else if (DIALER.isTabSupported(accountInterface, mailboxId, activity))
        {
          found = DIALER;
        }
        else if (CHAT.isTabSupported(accountInterface, mailboxId, activity))
        {
          found = CHAT;
        }
        else if (ECM.isTabSupported(accountInterface, mailboxId, activity))
        {
          found = ECM;
        }
        else if (ICM.isTabSupported(accountInterface, mailboxId, activity))
        {
          found = ICM;
        }
        else if (BCM.isTabSupported(accountInterface, mailboxId, activity))
        {
          found = BCM;
        }
        else if (CALLLOG.isTabSupported(accountInterface, mailboxId, activity))
        {
          found = CALLLOG;
        }
        else if (MEETINGS.isTabSupported(accountInterface, mailboxId, activity))
        {
          found = MEETINGS;
        }
        else
        {
          found = SETTINGS;
        }
      }
    }
    catch (AccountException e)
    {
      // isTabSupported has already handled the exception against the activity before rethrowing,
      // so this branch only picks a tab: DIALER, whichever check failed, including the branded
      // tab's own check.
      found = DIALER;
    }
    
    sLog.d("Default tab set to be: ", found);
    
    return found;
  }
  
  /**
   * @return The text to display on a tab
   */
  public int getTabNameResId()
  {
    // The stored title id is passed through ResourceVariants.get before being returned, whereas
    // the icon id below comes back unchanged.
    return ResourceVariants.get(mTabNameResId);
  }

  /**
   * @return the image resource Id for the icon to display on a tab.
   */
  public int getTabIconResId()
  {
    return mTabIconResId;
  }

  /**
   * @return The function to work out what the badge number should be for the tab.
   */
  public BadgeNumberChanger getBadgeNumberChanger(Context context,
                                                  final MessageListInterface messageListInterface,
                                                  final long mailboxId)
  {
    // By default we don't support showing a badge
    return () -> 0;
  }

  /**
   * @return true if the current platform supports this tab
   */
  public boolean isTabSupported(AccountManagementInterface accountInterface,
                                long mailboxId,
                                Activity activity) throws AccountException
  {
    try
    {
      // The exception is handled against the activity and then rethrown, so callers still see the
      // failure; getDefault turns it into DIALER, and any other caller must catch it because it is
      // checked.
      sLog.d("Seeing if tab exists: ", this);
      return isTabEnabled(activity, accountInterface, mailboxId);
    }
    catch(AccountException e)
    {
      sLog.w("Account error");
      e.handle(activity);
      throw e;
    }
  }

  /**
   * @param context a context
   * @return a fragment for the specific tab
   */
  protected abstract Fragment getFragment(Context context);
   
  /**
   * 
   * @param accountInterface the AccountManagementInterface to use
   * @param mailboxId the current mailbox Id
   * @return true if the tab contents should be visible
   */
  public abstract boolean isTabEnabled(Context context, AccountManagementInterface accountInterface, long mailboxId) throws AccountException;

  /**
   * Fixed at construction for each constant; several constants share the same values, for example
   * the call manager tabs.
   */
  private final int mTabNameResId;
  private final int mTabIconResId;

  /**
   * Static fields of an enum are initialised after its constants, but the logger is read only
   * inside methods, so it is set before any of them run.
   */
  private static final Logger sLog = new Logger(TabEnum.class);
}
