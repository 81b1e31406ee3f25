/*
 * Builds the tutorial's welcome screen from the tutorial_welcome layout, choosing its title, intro
 * text and image by whether the branding reports a VoWiFi-only client. BrandingUtils comes from
 * Koin's root scope, and only the non-VoWiFi path fetches the service provider name. The intro is
 * one of three strings: the VoWiFi one, a provider-only one when neither VoIP nor native voice is
 * allowed, or the standard one naming both app and provider.
 */
package com.cysadex.tutorial.frontend

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.cysadex.common.BrandingUtils
import com.cysadex.common.Utils
import com.cysadex.common.frontend.LoggedInFragment
import com.cysadex.cp.Gamma.R

import org.koin.core.KoinComponent

/**
 * Fragment welcoming the user to the tutorial.
 */
class TutorialWelcomeFragment : LoggedInFragment(), KoinComponent {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The view this returns is not used; this fragment inflates and returns its own layout.
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.tutorial_welcome, container, false)

        val brandingUtils = getKoin().rootScope.get<BrandingUtils>()
        val appName = brandingUtils.getName()
        val isVoWiFiOnly = BrandingUtils.isVoWiFiOnlyClient()
        // Stays null on the VoWiFi path, which never reads it. Both other intro strings use it,
        // and the title branch has already set it for them.
        var serviceProviderName: String? = null

        val title = if (isVoWiFiOnly) {
            getString(R.string.tutorial_welcome_vowifi, appName)
        } else {
            serviceProviderName = brandingUtils.getServiceProviderName()
            getString(R.string.tutorial_welcome, appName)
        }

        // The service provider logo is hidden only for VoWiFi-only clients and otherwise keeps its
        // layout visibility.
        val introText = if (isVoWiFiOnly) {
            // For a VoWiFi-only client.
            view.findViewById<View>(R.id.service_provider_logo).visibility = View.GONE
            getString(R.string.tutorial_welcome_vowifi_intro, appName)
        } else if (!Utils.isAccountVoipAllowed(activity) && 
                   !Utils.isNativeVoiceAllowed(activity)) {
            // Neither VoIP nor native voice is allowed, so the intro text
            // refers only to the service provider.
            getString(R.string.tutorial_welcome_intro_alternative, 
                                             serviceProviderName)
        } else {
            getString(R.string.tutorial_welcome_intro, appName, serviceProviderName)
        }

        val image = if (isVoWiFiOnly)
            R.drawable.tour_welcome_vowifi
        else
            R.drawable.welcome
        (view.findViewById<View>(R.id.tutorial_welcome_title) as TextView).text = title
        (view.findViewById<View>(R.id.tutorial_welcome_intro) as TextView).text = introText
        (view.findViewById<View>(R.id.tutorial_welcome_image) as ImageView).
            setImageResource(image)
        return view
    }
}
