/*
 * Shows one tutorial page made of an HTML-formatted title, plain intro text, an image resource and
 * an optional service-provider logo. newInstance packs these values into the fragment's arguments
 * bundle, onCreate reads them back into fields, and onCreateView binds them to the inflated
 * layout. Because the values travel in the arguments, a fragment recreated by the framework shows
 * the same page.
 */
package com.cysadex.tutorial.frontend

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cysadex.common.compat.HtmlCompat
import com.cysadex.common.frontend.LoggedInFragment
import com.cysadex.cp.Gamma.R
import com.cysadex.log.Logger

class TutorialIntroAndImageFragment : LoggedInFragment() {
    private var title: String? = null
    private var intro: String? = null
    /**
     * Stays 0 when the arguments lack an image id.
     */
    private var imageResId = 0
    private var showLogo = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the fields keep their defaults, and onCreateView then fails on the
        // null title.
        arguments?.let {
            log.d("Got args containing text and image")
            title = it.getString(TITLE_KEY)
            intro = it.getString(INTRO_KEY)
            imageResId = it.getInt(IMAGE_RES_ID_KEY)
            showLogo = it.getBoolean(IMAGE_LOGO_KEY)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.tutorial_text_and_image, container, false)
        view.findViewById<TextView>(R.id.tutorial_title)
            .text = HtmlCompat.fromHtml(title!!)
        view.findViewById<TextView>(R.id.tutorial_intro)
            .text = intro
        view.findViewById<ImageView>(R.id.tutorial_image)
            .setImageResource(imageResId)
        view.findViewById<View>(R.id.service_provider_logo)
            .visibility = if (showLogo) View.VISIBLE else View.GONE
        return view
    }

    companion object {
        private val log = Logger(TutorialIntroAndImageFragment::class.java)
        private const val TITLE_KEY = "title"
        private const val INTRO_KEY = "intro"
        private const val IMAGE_RES_ID_KEY = "image_res_id"
        private const val IMAGE_LOGO_KEY = "logo"

        /**
         * This is the path that fills the arguments read back in onCreate.
         */
        @JvmStatic
        fun newInstance(title: String, intro: String, imageResId: Int,
                        showLogo: Boolean): TutorialIntroAndImageFragment {
            log.d("New instance of TutorialIntroAndImageFragment")
            val frag = TutorialIntroAndImageFragment()
            val args = Bundle()
            args.putString(TITLE_KEY, title)
            args.putString(INTRO_KEY, intro)
            args.putInt(IMAGE_RES_ID_KEY, imageResId)
            args.putBoolean(IMAGE_LOGO_KEY, showLogo)
            frag.arguments = args
            return frag
        }
    }
}
