/*
 * Defines a fixed set of tutorial pages as enum constants, each of which implements Tutorial in
 * its own way. For a given context, account interface and mailbox ID, displayTutorial reports
 * whether a page applies, and newFragment builds that page. Most checks ask the account interface
 * about one entitlement on the mailbox. IM, IM_WITH_SMS and VOWIFI instead consult IMHelper or
 * BrandingUtils and ignore the mailbox. Every page except WELCOME comes from
 * TutorialIntroAndImageFragment.newInstance with a title, intro text and drawable, and all
 * constants share one companion logger.
 */
package com.cysadex.tutorial.frontend

import android.content.Context

import androidx.fragment.app.Fragment

import com.cysadex.call.NativeTelephonyUtils
import com.cysadex.common.BrandingUtils
import com.cysadex.common.ResourceVariants
import com.cysadex.cp.Gamma.R
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.im.frontend.IMHelper
import com.cysadex.log.Logger
import com.cysadex.vm.exceptions.AccountException

import org.koin.core.KoinComponent
import org.koin.core.get

@Suppress("unused", "EnumEntryName")
enum class StandardTutorials : Tutorial, KoinComponent {

  /**
   * WELCOME is the only constant that returns its own fragment class rather than
   * TutorialIntroAndImageFragment. Its check ignores the account interface and mailbox entirely,
   * so it cannot throw AccountException despite the annotation.
   */
  WELCOME {
    override fun newFragment(context: Context) : Fragment {
      log.d("Create fragment for welcome tutorial")
      return TutorialWelcomeFragment()
    }

    // Always show the start tutorial.
    @Throws(AccountException::class)
    override fun displayTutorial(context: Context, accountInterface: AccountManagementInterface, mailboxId: Long) = true
  },

  MEETING {
    @Throws(AccountException::class)
    override fun displayTutorial(context: Context, accountInterface: AccountManagementInterface, mailboxId: Long): Boolean {
      // Any AccountException from the entitlement lookup is not caught here. It propagates to
      // whoever asked whether to display the page.
      val display = accountInterface.isAccessionMeetingAllowed(mailboxId)
      log.d("Display MEETING tutorial? $display")
      return display
    }

    override fun newFragment(context: Context): Fragment {
      log.d("Create fragment for MEETING tutorial")
      val title = context.getString(R.string.tutorial_ameet_title)
      val intro = context.getString(R.string.tutorial_ameet_intro)
      return TutorialIntroAndImageFragment.newInstance(title, intro, R.drawable.tour_meetings, false)
    }
  },

  PULL {
    @Throws(AccountException::class)
    override fun displayTutorial(context: Context, accountInterface: AccountManagementInterface, mailboxId: Long): Boolean {
      // PULL and PUSH both test isCallJumpAllowed, so for any mailbox they are either both shown
      // or both hidden.
      val display = accountInterface.isCallJumpAllowed(mailboxId)
      log.d("Display pull tutorial? $display")
      return display
    }

    override fun newFragment(context: Context): Fragment {
      log.d("Create fragment for pull tutorial")
      val brandingUtils: BrandingUtils = get()
      val title = context.getString(R.string.tutorial_pull_title)
      // The intro string is a format resource. Its argument is filled with the service provider
      // name from the injected BrandingUtils.
      val intro = context.getString(R.string.tutorial_pull_intro_wireline,
          brandingUtils.serviceProviderName)
      return TutorialIntroAndImageFragment.newInstance(title, intro, R.drawable.tour_pull, false)
    }
  },

  PUSH {
    @Throws(AccountException::class)
    override fun displayTutorial(context: Context, accountInterface: AccountManagementInterface, mailboxId: Long): Boolean {
      val display = accountInterface.isCallJumpAllowed(mailboxId)
      log.d("Display push tutorial? $display")
      return display
    }

    override fun newFragment(context: Context): Fragment {
      log.d("Create fragment for push tutorial")
      // Different text depending on whether or not we're a softphone.
      val toDisplay = if (NativeTelephonyUtils.supportsTelephony(context))
        // When the device reports telephony support, the wireless intro is used. Otherwise, for
        // example on a device without a cellular radio, the wireline text is chosen.
        R.string.tutorial_push_intro_wireless
      else
        R.string.tutorial_push_intro_wireline
      val title = context.getString(R.string.tutorial_push_title)
      val intro = context.getString(toDisplay)
      return TutorialIntroAndImageFragment.newInstance(title, intro, R.drawable.tour_push, false)
    }
  },

  VIDEO {
    @Throws(AccountException::class)
    override fun displayTutorial(context: Context, accountInterface: AccountManagementInterface, mailboxId: Long): Boolean {
      val display = accountInterface.isVideoCallAllowed(mailboxId)
      log.d("Display video tutorial? $display")
      return display
    }

    override fun newFragment(context: Context): Fragment {
      log.d("Create fragment for video tutorial")
      val title = context.getString(R.string.tutorial_video_title)
      val intro = context.getString(R.string.tutorial_video_intro)
      return TutorialIntroAndImageFragment.newInstance(title, intro, R.drawable.tour_video, false)
    }
  },

  VOICEMAIL {
    @Throws(AccountException::class)
    override fun displayTutorial(context: Context, accountInterface: AccountManagementInterface, mailboxId: Long): Boolean {
      // Both entitlements are required. Because && short-circuits, transcription is queried only
      // when voicemail itself is allowed, so a mailbox without voicemail makes a single call and
      // returns false.
      val display = accountInterface.isVoicemailAllowed(mailboxId) &&
                    accountInterface.isVoicemailTranscriptionAllowed(mailboxId)
      log.d("Display voicemail tutorial? $display")
      return display
    }

    override fun newFragment(context: Context): Fragment {
      log.d("Create fragment for voicemail tutorial")
      val brandingUtils: BrandingUtils = get()
      val title = context.getString(R.string.tutorial_voicemail_title)
      // This uses brandingUtils.name rather than serviceProviderName, which PULL and CTD use.
      val intro = context.getString(R.string.tutorial_voicemail_intro, brandingUtils.name)
      return TutorialIntroAndImageFragment.newInstance(title, intro, R.drawable.tour_voicemail, false)
    }
  },

  ECM {
    @Throws(AccountException::class)
    override fun displayTutorial(context: Context, accountInterface: AccountManagementInterface, mailboxId: Long): Boolean {
      val display = accountInterface.isECMAllowed(mailboxId)
      log.d("Display ECM tutorial? $display")
      return display
    }

    override fun newFragment(context: Context): Fragment {
      log.d("Create fragment for ECM tutorial")
      val title = context.getString(R.string.tutorial_ecm_title)
      val intro = context.getString(R.string.tutorial_bcm_intro)
      return TutorialIntroAndImageFragment.newInstance(title, intro, R.drawable.tour_callmanager, false)
    }
  },

  BCM {
    @Throws(AccountException::class)
    override fun displayTutorial(context: Context, accountInterface: AccountManagementInterface, mailboxId: Long): Boolean {
      val display = accountInterface.isBCMAllowed(mailboxId)
      log.d("Display BCM tutorial? $display")
      return display
    }

    override fun newFragment(context: Context): Fragment {
      log.d("Create fragment for BCM tutorial")
      val title = context.getString(R.string.tutorial_bcm_title)
      val intro = context.getString(R.string.tutorial_bcm_intro)
      return TutorialIntroAndImageFragment.newInstance(title, intro, R.drawable.tour_callmanager, false)
    }
  },

  IM {
    @Throws(AccountException::class)
    override fun displayTutorial(context: Context, accountInterface: AccountManagementInterface, mailboxId: Long): Boolean {
      // This IM Tutorial is displayed only when IM is enabled and Integrated SMS feature is not enabled.
      // When Integrated SMS feature is enabled, IM_WITH_SMS Tutorial is displayed instead.
      val display = IMHelper.isIMEnabled(context) && !IMHelper.isIntegratedSmsEnabled(context)
      log.d("Display IM tutorial? $display")
      return display
    }

    override fun newFragment(context: Context): Fragment {
      log.d("Create fragment for IM tutorial")
      val title = context.getString(R.string.tutorial_im_title)
      val intro = context.getString(R.string.tutorial_im_intro)
      return TutorialIntroAndImageFragment.newInstance(title, intro, R.drawable.tour_chat, false)
    }
  },

  IM_WITH_SMS {
    @Throws(AccountException::class)
    override fun displayTutorial(context: Context, accountInterface: AccountManagementInterface, mailboxId: Long): Boolean {
      // This depends only on the integrated SMS setting and does not also test isIMEnabled.
      val display = IMHelper.isIntegratedSmsEnabled(context)
      log.d("Display IM_WITH_SMS tutorial? $display")
      return display
    }

    override fun newFragment(context: Context): Fragment {
      // Display different tutorial title and description when integrated SMS feature is enabled.
      log.d("Create fragment for IM tutorial")
      // The same base string IDs as IM are passed through ResourceVariants.get. The resolved IDs
      // are then loaded with getString, so any difference from the IM page comes only from what
      // that lookup returns.
      val title = context.getString(ResourceVariants.get(R.string.tutorial_im_title))
      val intro = context.getString(ResourceVariants.get(R.string.tutorial_im_intro))
      return TutorialIntroAndImageFragment.newInstance(title, intro, R.drawable.tour_chat, false)
    }
  },

  CTD {
    @Throws(AccountException::class)
    override fun displayTutorial(context: Context, accountInterface: AccountManagementInterface, mailboxId: Long): Boolean {
      // CTD is gated by isPhoneRemoteAllowed on the mailbox. It throws the same way as the other
      // entitlement checks.
      val display = accountInterface.isPhoneRemoteAllowed(mailboxId)
      log.d("Display CTD tutorial? $display")
      return display
    }

    override fun newFragment(context: Context): Fragment {
      log.d("Create fragment for CTD tutorial")
      val brandingUtils: BrandingUtils = get()
      val title = context.getString(R.string.tutorial_ctd_title)
      val intro = context.getString(R.string.tutorial_ctd_intro, brandingUtils.serviceProviderName)
      // The only tutorial created with showLogo = true.
      return TutorialIntroAndImageFragment.newInstance(title, intro, R.drawable.tour_ctd, showLogo = true)
    }
  },

  VOWIFI {
    override fun displayTutorial(context: Context,
                                 accountInterface: AccountManagementInterface,
                                 mailboxId: Long): Boolean {
      // VoWiFi tutorial is displayed only for "VoWiFi Only" clients.
      val display = BrandingUtils.isVoWiFiOnlyClient()
      log.d("Display VoWifi tutorial? $display")
      return display
    }

    override fun newFragment(context: Context): Fragment {
      log.d("Create fragment for VoWifi tutorial")
      // Here, unlike the check above, an instance is resolved from Koin. Its name fills the format
      // argument of the VoWiFi intro string.
      val brandingUtils: BrandingUtils = get()
      val title = context.getString(R.string.tutorial_vowifi_title)
      val intro = context.getString(R.string.tutorial_vowifi_intro, brandingUtils.name)
      return TutorialIntroAndImageFragment.newInstance(title, intro, R.drawable.tour_wifi_calling, false)
    }
  };

  companion object {
    /**
     * A single logger on the companion serves every constant. The constant bodies reach it as log
     * because they are nested inside the enum class.
     */
    private val log = Logger(StandardTutorials::class.java)
  }
}
