/*
 * Shows a swipeable series of tutorial pages in a ViewPager and decides which pages appear from a
 * comma-separated ordering supplied by BrandingUtils, keeping only tutorials whose own
 * displayTutorial check passes. On a fresh start the list is built in onServiceConnected, once the
 * account interface is available. After a configuration change it is rebuilt in onCreate from the
 * names saved in the instance state. setAdapter then attaches the pager adapter and a scroll
 * listener. The close button, the back key and a second settled scroll on the last page all end in
 * finishTutorials, while the page indicator calls onSelectedPageChanged to switch the button
 * between skip and close.
 */
package com.cysadex.tutorial.frontend

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.BrandingUtils
import com.cysadex.common.Constants
import com.cysadex.common.OrientationUtils
import com.cysadex.common.frontend.CirclePageIndicator
import com.cysadex.common.frontend.LoggedInActivity
import com.cysadex.common.frontend.PageIndicator
import com.cysadex.cp.Gamma.R
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.global.frontend.PrimaryUIManager
import com.cysadex.log.Logger
import com.cysadex.settings.frontend.StandaloneSettingsActivity
import com.cysadex.util.frontend.EmptyOnPageChangeListener
import com.cysadex.vm.exceptions.AccountException
import org.koin.core.KoinComponent
import org.koin.core.get

class TutorialActivity : LoggedInActivity(), PageIndicator {
    private var tutorialPager: ViewPager? = null
    @BindView(R.id.tutorial_close_button) lateinit var tutorialCloseButton: TextView

    private var tutorialList : ArrayList<Tutorial>? = null

    /**
     * Counts consecutive onPageScrolled callbacks that settle on the last page with zero offset,
     * and is reset to 0 by any other callback.
     */
    private var counterPageScroll = 0
    private var isLastTutorial = false
    /**
     * Set once the scroll listener has finished the tutorials, so repeated callbacks cannot run
     * finishTutorials again.
     */
    private var isLastPageSwiped = false
    private var allTutorialsViewed = false
    private var isAppInitialization = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.tutorial_activity)
        ButterKnife.bind(this)

        OrientationUtils.maybeForcePortrait(this)

        restoreInstanceState(savedInstanceState)

        val args = intent.extras

        // The launching intent must carry extras, because the !! throws if the bundle is null; a
        // missing key reads as false.
        isAppInitialization = args!!.getBoolean("com.cysadex.cp.Gamma.IsAppInitialization")

        tutorialPager = findViewById(R.id.view_pager)

        val circleIndicator = findViewById<CirclePageIndicator>(R.id.tutorial_circle_indicator)

        tutorialPager?.let {
            circleIndicator.setViewPager(it, this)
        }

        if (tutorialList != null) {
            // A tutorial list was restored from the saved instance state, so set up the adapter
            // straight away
            setAdapter()
        }

        // The "Reshowing" value is true whenever the tutorials were opened outside app
        // initialization.
        AnalyticsAgent.logEvent("Tutorials opened", "Reshowing", !isAppInitialization)
    }

    /**
     * Restore the tutorial list that was saved in onSaveInstanceState, if there is one.
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        // With no saved state or no saved array, the list stays null, so onServiceConnected builds
        // it later.
        val savedStringArray = savedInstanceState?.getStringArray("tutorial list")
            ?: return

        tutorialList = ArrayList(savedStringArray.size)
        // Names are matched exactly against StandardTutorials, and any saved entry with no match,
        // including a null one, is dropped, so the restored list can be shorter than the saved
        // one.
        for (tutorialIdentifier in savedStringArray) {
            for (configuredTutorial in StandardTutorials.values()) {
                if (configuredTutorial.name == tutorialIdentifier) {
                    tutorialList!!.add(configuredTutorial)
                    break
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        tutorialList?.let {
            // Slots for tutorials that are not StandardTutorials stay null, and
            // restoreInstanceState skips them.
            val tutorialListStringArray = arrayOfNulls<String>(it.size)
            for (i in it.indices) {
                it[i].let tutorial@{ tutorial ->
                    if (tutorial is StandardTutorials) {
                        tutorialListStringArray[i] = tutorial.name
                    }
                }
            }
            outState.putStringArray("tutorial list", tutorialListStringArray)
        }
    }

    /**
     * Called by onCreate() or onServiceConnected() once the tutorial list is known.
     */
    private fun setAdapter() {
        // The caller must have set tutorialList first, otherwise the !! throws.
        tutorialList!!.let { tutorials ->
            if (tutorials.isNotEmpty() && tutorialPager != null) {
                log.d("Got some tutorials to show")
                val adapter = TutorialFragmentPagerAdapter(this, supportFragmentManager,
                    tutorials)
                tutorialPager!!.adapter = adapter
                tutorialPager!!.addOnPageChangeListener(object : EmptyOnPageChangeListener() {
                    override fun onPageScrolled(
                        position: Int,
                        positionOffset: Float,
                        positionOffsetPixels: Int
                    ) {
                        // With 3 tutorials, the first callback resting at position 2 with offset 0
                        // raises the counter from 0 to 1. A second one, such as an attempt to
                        // swipe past the end, finishes the tutorials, while any other position
                        // resets the count.
                        if (position == tutorialList!!.size - 1 && positionOffset == 0f &&
                            !isLastPageSwiped) {
                            // For last page of tutorials
                            if (counterPageScroll != 0) {
                                // finish activity if user scroll twice on last page of tutorial
                                isLastPageSwiped = true
                                finishTutorials()
                            }
                            counterPageScroll++
                        } else {
                            counterPageScroll = 0
                        }
                    }
                })
            } else {
                log.i("No tutorials for this config - finish TutorialActivity")
                // An empty list, or a missing pager, closes the activity at once.
                finish()
            }
        }
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        super.onServiceConnected(name, service)

        // A list restored in onCreate already has an adapter, so this runs only on a fresh start
        // and never adds a second listener.
        if (tutorialList == null) {
            tutorialList = formTutorialList(this, accountInterface!!, mailboxId)
            setAdapter()
        }
    }

    @OnClick(R.id.tutorial_close_button)
    fun finishTutorials() {
        log.user("Quitting tutorials")

        // Only the initialization path records that the tutorials were shown and opens the default
        // UI. Otherwise a VoWiFi-only client is sent to the standalone settings screen.
        if (isAppInitialization) {
            log.d("App initializing - start app")
            Constants.putBoolean(this, "com.cysadex.cp.Gamma.TutorialsDisplayed", true)
            PrimaryUIManager.showDefaultUI(this, mailboxId)
        } else if (BrandingUtils.isVoWiFiOnlyClient()) {
            val si = Intent(this, StandaloneSettingsActivity::class.java)
            startActivity(si)
        }

        // allTutorialsViewed becomes true once the last page has been selected at least once.
        AnalyticsAgent.logEvent("Tutorials closed", "All viewed", allTutorialsViewed)
        finish()
    }

    /**
     * Back behaves exactly like the close button rather than stepping back a page.
     */
    override fun onBackPressed() {
        finishTutorials()
    }

    override fun onSelectedPageChanged(position: Int) {
        // The user may have swiped between pages, update the button text accordingly
        tutorialList?.let { tutorials ->
            if (position == tutorials.size - 1) {
                isLastTutorial = true
                tutorialCloseButton.setText(R.string.close_tutorial)
                allTutorialsViewed = true
            } else if (isLastTutorial) {
                if (position != tutorials.size) {
                    isLastTutorial = false
                    tutorialCloseButton.setText(R.string.skip_tutorial)
                }
            }
        }
    }

    /**
     * Supplies one fragment per tutorial, created on demand by that tutorial's newFragment.
     */
    private class TutorialFragmentPagerAdapter(private val context: Context, mgr: FragmentManager,
        private val tutorialsList: ArrayList<Tutorial>) : FragmentPagerAdapter(mgr) {

        init {
            log.d("TutorialFragmentPagerAdapter constructor")
        }

        override fun getItem(index: Int): Fragment {
            log.d("getItem: index $index")

            return tutorialsList[index].newFragment(context)
        }

        override fun getCount(): Int {
            val size = tutorialsList.size
            log.d("getCount: $size tutorials")
            return size
        }
    }

    companion object : KoinComponent {
        private val log = Logger(TutorialActivity::class.java)

        @JvmStatic
        fun displayTutorials(context: Context, accountInterface: AccountManagementInterface,
                             mailboxId: Long): Boolean {
            // VoWiFi-only clients always show the tutorials; otherwise more than two applicable
            // tutorials are needed
            return BrandingUtils.isVoWiFiOnlyClient() ||
                   formTutorialList(context, accountInterface, mailboxId).size > 2
        }

        /**
         * Trims the whole ordering string, splits it on commas and drops trailing empty entries,
         * so "A,B,," gives A and B. Entries keep their inner spaces, so in "A, B" the name " B"
         * matches no tutorial. The result follows the ordering string's order, and a name listed
         * twice is added twice.
         */
        fun formTutorialList(
            context: Context,
            accountInterface: AccountManagementInterface,
            mailboxId: Long,
        ): ArrayList<Tutorial> {
            log.d("setTutorialsList")
            val tutorialArrayList = ArrayList<Tutorial>()

            val brandingUtils: BrandingUtils = get()
            val tutorialOrdering = brandingUtils.getTutorialOrdering()
            val tutorialsInList = tutorialOrdering.trim { it <= ' ' }.split(",".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()

            for (nameinList in tutorialsInList) {
                for (tutorial in StandardTutorials.values()) {
                    try {
                        if (tutorial.name.equals(nameinList, ignoreCase = true) &&
                                tutorial.displayTutorial(context, accountInterface, mailboxId)) {
                            log.d("Adding tutorial $tutorial to list")
                            tutorialArrayList.add(tutorial)
                        }
                    } catch (e: AccountException) {
                        log.exception("Unexpected AccountException displaying tutorials", e)
                        tutorialArrayList.clear()
                        return tutorialArrayList
                    }
                }
            }
            return tutorialArrayList

        }
    }
}
