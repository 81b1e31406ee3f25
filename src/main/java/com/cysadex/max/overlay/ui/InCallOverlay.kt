/*
 * Shows an in-call overlay that sits as a small handle when minimized and expands into a bar with
 * Start Meeting and Open App actions, driven by meeting uplift states from the engine. The
 * subscription passes new states to updateUpliftState, which shows or hides the handle and a
 * message popup, deferring its work while an expand or collapse animation runs. Expanding and
 * collapsing are chains of animation steps whose end callbacks start the next step, decrement the
 * in-progress counter and replay any deferred state. Layout changes call updateGlass so the Glass
 * window covers the part of the overlay that should take touches. Property initializers and init
 * blocks run top to bottom, and the overlay window is only added afterwards on the main thread.
 */
package com.cysadex.max.overlay.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.provider.Settings
import android.util.Property
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager.LayoutParams
import android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.cysadex.contacts.ChatAddressUtils
import com.cysadex.contacts.ChatLookupUtils
import com.cysadex.contacts.ContactNumberUtils
import com.cysadex.cp.Gamma.R
import com.cysadex.engine.EngineContext
import com.cysadex.log.Logger
import com.cysadex.main.ui.MainActivity
import com.cysadex.max.overlay.OverlayMeetingUplift
import com.cysadex.max.overlay.OverlayUtils
import com.cysadex.nativevoice.NativeUpliftState
import com.cysadex.vm.exceptions.ContactNotFoundException

import java.util.concurrent.atomic.AtomicInteger

import org.koin.core.KoinComponent
import org.koin.core.get

private val inCallOverlayLog = Logger(InCallOverlay::class.java)

class InCallOverlay(context: Context,
                    engineContext: EngineContext,
                    private val phoneNumber: String?) :
    BaseOverlay(context, engineContext, R.layout.overlay_layout, Gravity.START or Gravity.TOP), KoinComponent {

    // 0 when idle, then 1, 2 and 3 as each stage of the expand starts; canCollapse reads it to
    // refuse a collapse during steps 1 and 2.
    private val animatedExpandStep = AtomicInteger(0)

    // Variable and property to keep track of whether animations are in progress
    private val _animationInProgress = AtomicInteger(0)
    // A counter rather than a flag, so an expand and a collapse that overlap must both finish
    // before this turns false.
    private val animationInProgress: Boolean get() = _animationInProgress.get() != 0

    private val liveUpliftState = engineContext.inCallRepository.upliftState
    private val disposable = liveUpliftState.subscribe {
        // Ignores nulls and repeats of the last handled state, and stops reacting altogether once
        // SUCCESS has been handled.
        if (it != null && upliftState != NativeUpliftState.SUCCESS && it != upliftState) {
            updateUpliftState(it)
        }
    }

    private fun getDisplaySize(): Point {
        // The display size places the expanded bar against the right screen edge in
        // animatedExpandStep1.
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        log.d("Display Size: " + size)
        return size
    }

    init {
        // Installed here because show hands glassDelegate to each new Glass.
        setGlassDelegate(OverlayGlassDelegate())
    }

    fun finalize() {
        disposable.dispose()
    }

    private fun addOverlay() {
        // The overlay window itself never takes touches or key focus; input reaches it only
        // through the Glass and its delegate.
        val params = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                OverlayUtils.getOverlayType(false),
                FLAG_SHOW_WHEN_LOCKED or
                        FLAG_LAYOUT_NO_LIMITS or
                        FLAG_NOT_TOUCHABLE or
                        FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT)

        params.gravity = this.glassGravity
        params.x = 0
        params.y = 0
        params.screenOrientation = SCREEN_ORIENTATION_USER_PORTRAIT
        // Called through handler.post from the constructor, so the layout is attached on the main
        // thread.
        windowManager.addView(overlayLayout, params)
    }

    fun expand() {
        if (!expanded) {
            log.user("Expand overlay")
            animatedExpand()
            // Set at the start rather than the end of the animation, so a second expand call
            // during the animation does nothing.
            expanded = true
        }
    }

    override fun collapse() {
        // During expand steps 1 and 2 a collapse is ignored, not queued; from step 3, while the
        // labels are still fading in, it is allowed.
        if (expanded && canCollapse()) {
            log.user("Collapse overlay")
            collapseInternal()
        }
    }

    private fun canCollapse(): Boolean {
        val step = animatedExpandStep.get()
        return (step != 1 && step != 2)
    }

    // Skips the canCollapse check, so uplift handling and button actions can collapse at any
    // point; atAnimationEnd runs once the bar has shrunk back into the handle.
    internal fun collapseInternal(atAnimationEnd: () -> Unit = {}) {
        if (expanded) {
            log.d("Collapse internal")
            animatedCollapse(atAnimationEnd)
            expanded = false
        }
    }

    /**
     * This is the callback function which is called with the liveUpliftState whenever the
     * state changes in the engine. It shows the appropriate UI for the given
     * state and updates the value of the local upliftState variable.
     */
    private fun updateUpliftState(newState: NativeUpliftState) {
        log.d("updateUpliftState. newState: $newState")

        // If we're updating UI after an animation already, just save off the new state and
        // continue after the animation.
        if (updateUpliftStateAfterAnimation != null) {
            log.d("Already updating after animation. Save off new state.")
            // Only the newest pending state is kept; earlier ones that arrived during the same
            // animation are dropped.
            updateUpliftStateAfterAnimation = newState
            return
        }

        val uiModeRequiresAnimation = when (newState) {
            NativeUpliftState.FAILED -> {
                hideStartingMeetingMessage()
                showMinimizedInCallOverlay()
                OverlayMeetingUplift.setUpliftFailed()
                false
            }
            NativeUpliftState.SUCCESS -> {
                hideStartingMeetingMessage()
                OverlayMeetingUplift.setUpliftSuccess()
                false
            }
            else -> {
                when {
                    // Once a state counted as in progress has been handled, later ones only change
                    // the message popup.
                    upliftState?.isUpliftInProgress() == true -> {
                        showStartingMeetingMessage(newState)
                        false
                    }
                    animationInProgress -> {
                        log.d("Animation in progress")
                        // The state is stored but upliftState stays unchanged; the animation's end
                        // callback replays it.
                        updateUpliftStateAfterAnimation = newState
                        return
                    }
                    // Example: STARTING_MEETING arrives while expanded and idle; it is stored as
                    // pending and the bar collapses, then at the end of the collapse
                    // updateUpliftState runs again, takes the minimized branch, hides the handle
                    // and shows the message.
                    expanded -> {
                        log.d("Hide the expanded overlay")
                        true
                    }
                    else -> {
                        log.d("Hide minimized overlay")
                        hideMinimizedInCallOverlay()
                        showStartingMeetingMessage(newState)
                        false
                    }
                }
            }
        }

        if (uiModeRequiresAnimation) {
            updateUpliftStateAfterAnimation = newState
            collapseInternal()
        } else {
            // upliftState is recorded only when the state's UI was actually applied, so a deferred
            // state is compared afresh when replayed.
            upliftState = newState
        }

    }

    private fun startMeeting() {
        log.user("Clicked Start Meeting button")
        // The meeting starts only after the collapse animation ends, using the contact name found
        // at construction.
        collapseInternal {
            OverlayMeetingUplift.onStartMeetingClicked(engineContext, phoneNumber, contactName)
        }
    }

    private fun animatedExpand() {
        // Incremented here and decremented only in the end callback of expand step 3.
        _animationInProgress.getAndIncrement()
        animatedExpandStep1()
    }

    private fun animatedCollapse(atAnimationEnd: () -> Unit) {
        _animationInProgress.getAndIncrement()
        animatedCollapseStep1(atAnimationEnd)
    }

    private fun animatedExpandStep1() {
        log.d("animatedExpandStep1")

        animatedExpandStep.set(1)

        overlayHandle.visibility = View.GONE
        overlayHandle.alpha = 0F

        overlayContent.visibility = View.VISIBLE

        overlayContentBar.visibility = View.VISIBLE
        overlayContentBar.alpha = 1F

        overlayCloseHandle.visibility = View.INVISIBLE
        // Rows and labels stay invisible and labels unclickable until steps 2 and 3, so nothing
        // can be tapped while the bar grows.
        overlayRows.forEach { it.visibility = View.INVISIBLE }
        overlayLabels.forEach { it.isClickable = false }

        overlayHandleBounds = Rect()
        // The handle's screen position is where the bar grows out of and later shrinks back into.
        overlayHandle.getGlobalVisibleRect(overlayHandleBounds)

        val topAndBottomMargin = context.resources.getDimension(R.dimen.overlay_bar_margin_top_and_bottom).toInt()
        val endMargin = context.resources.getDimension(R.dimen.overlay_bar_margin_end).toInt()
        val width = context.resources.getDimension(R.dimen.overlay_bar_width).toInt()

        // Example: a 1080x1920 display with bar width 300, end margin 20 and top and bottom margin
        // 40 gives Rect(780, 40, 1060, 1880); only its left and top are used as the bar's end
        // position.
        overlayContentBounds = Rect(getDisplaySize().x - width,
                topAndBottomMargin,
                getDisplaySize().x - endMargin,
                getDisplaySize().y - topAndBottomMargin)

        log.i("DISPLAYSIZE:   " + getDisplaySize())
        log.i("OVERLAYBOUNDS: " + overlayContentBounds)

        animateOverlayBarSizeChange(true, object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                log.d("animatedExpandStep1 ended")
                animatedExpandStep2()
            }
        })
    }

    private fun animatedExpandStep2() {
        log.d("animatedExpandStep2")

        animatedExpandStep.set(2)

        // The meeting row fades in to 0.3 rather than 1.0 for non-IM contacts; a null listener
        // clears any listener left on the row's animator.
        overlayRows.forEach { (animatedSetVisible(it, DURATION_SHOW_BAR_CONTENTS, 0, alphaForButton(it), null)) }
        // Only the close handle's fade carries a listener, so step 3 starts once, when it ends.
        animatedSetVisible(overlayCloseHandle, DURATION_SHOW_BAR_CONTENTS, 0, 1.0f, object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                log.d("animatedExpandStep2 ended")

                animatedExpandStep3()
            }
        })
    }

    private fun animatedExpandStep3() {
        log.d("animatedExpandStep3")

        animatedExpandStep.set(3)

        var adapter: AnimatorListenerAdapter? = object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                overlayLabels.forEach { it.visibility = View.VISIBLE }
            }

            override fun onAnimationEnd(animation: Animator) {
                log.d("animatedExpandStep3 ended, expand animation is complete")
                overlayLabels.forEach { it.isClickable = true }
                // Reaching here ends the expand: the counter drops and the step returns to 0,
                // which lets canCollapse pass again.
                _animationInProgress.getAndDecrement()
                animatedExpandStep.set(0)

                updateUpliftStateAfterAnimation?.let {
                    // The pending field is cleared first because updateUpliftState would otherwise
                    // just store the state again and return.
                    updateUpliftStateAfterAnimation = null
                    updateUpliftState(it)
                }
            }
        }
        // Attach the adapter to the first label only, so its callbacks run once.
        overlayLabels.forEach {
            // Labels wait 1000 ms and then fade in over 500 ms; the meeting label stops at 0.4 for
            // non-IM contacts.
            animatedSetVisible(it, INITIAL_FADE_LABEL_DURATION, INITIAL_FADE_LABEL_DELAY,
                    if (it == overlayLabelMeeting && !isImContact) 0.4f else 1.0f, adapter)
            adapter = null
        }
    }

    private fun animatedCollapseStep1(atAnimationEnd: () -> Unit) {
        log.d("animatedCollapseStep1")

        val adapter = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                log.d("animatedCollapseStep1 ended")

                overlayCloseHandle.visibility = View.INVISIBLE
                overlayRows.forEach { it.visibility = View.INVISIBLE }
                overlayLabels.forEach { it.visibility = View.GONE }
                animatedCollapseStep2(atAnimationEnd)
            }
        }

        // Labels fade from their current alpha, so the dimmed 0.4 meeting label does not jump to
        // full opacity first.
        overlayLabels.forEach { (animatedSetInvisible(it, DURATION_HIDE_BAR_CONTENTS, it.alpha, null)) }
        overlayRows.forEach { (animatedSetInvisible(it, DURATION_HIDE_BAR_CONTENTS, alphaForButton(it), null)) }

        // Only the close handle carries the listener; all three fades share the 10 ms duration and
        // start together.
        animatedSetInvisible(overlayCloseHandle, DURATION_HIDE_BAR_CONTENTS, 1F, adapter)
    }

    private fun animatedCollapseStep2(atAnimationEnd: () -> Unit) {
        log.d("animatedCollapseStep2")

        val adapter = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                log.d("animatedCollapseStep2 ended, hideNow=$hideOverlayHandleWhenNextMinimized")

                // The handle is restored and the bar removed before atAnimationEnd, so an action
                // such as opening the app runs with the overlay already minimized.
                overlayHandle.visibility = View.VISIBLE
                overlayHandle.alpha = 1F
                overlayContent.visibility = View.GONE
                overlayContentBar.visibility = View.GONE

                atAnimationEnd()
                // Decremented before the pending hide, so hideMinimizedInCallOverlay now hides the
                // handle instead of deferring again when no other animation is running.
                _animationInProgress.getAndDecrement()
                if (hideOverlayHandleWhenNextMinimized) {
                    hideOverlayHandleWhenNextMinimized = false
                    hideMinimizedInCallOverlay()
                }

                updateUpliftStateAfterAnimation?.let {
                    updateUpliftStateAfterAnimation = null
                    updateUpliftState(it)
                }
            }
        }
        animateOverlayBarSizeChange(false, adapter)
    }

    private fun animatedSetVisible(view: View,
                                   duration: Long,
                                   initialDelay: Long,
                                   finalAlpha: Float,
                                   adapter: AnimatorListenerAdapter?) {
        // Visibility is set and alpha reset to 0 first, so the view always fades in from
        // transparent even if it was left partly visible.
        view.visibility = View.VISIBLE
        view.alpha = 0F
        view.animate()
                .alpha(finalAlpha)
                .setStartDelay(initialDelay)
                .setDuration(duration)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .setListener(adapter)
    }

    private fun animatedSetInvisible(view: View, duration: Long, initialAlpha: Float, adapter: AnimatorListenerAdapter?) {
        // Starts from the given alpha rather than the view's current one.
        view.alpha = initialAlpha
        view.animate()
                .alpha(0F)
                .setDuration(duration)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .setListener(adapter)
    }

    private fun isZero(androidSetting: String): Boolean {
        // A missing setting reads as 1, so only an explicit 0 counts as disabled.
        val value = Settings.Global.getFloat(context.contentResolver, androidSetting, 1F)
        return value == 0F
    }

    private fun animateOverlayBarSizeChange(expand: Boolean, adapter: AnimatorListenerAdapter) {

        // Skip animation if the user has disabled animations.
        if (isZero(Settings.Global.ANIMATOR_DURATION_SCALE) ||
            isZero(Settings.Global.TRANSITION_ANIMATION_SCALE) ||
            isZero(Settings.Global.WINDOW_ANIMATION_SCALE)) {

            log.d("Animation disabled, so skip animating the overlay bar")

            // Call the end callback directly, leaving the same state as a finished animation.
            adapter.onAnimationEnd(AnimatorSet())

            return
        }

        // Scale the content bar around its top-left corner.
        overlayContentBar.pivotX = 0F
        overlayContentBar.pivotY = 0F

        // The bar starts at the handle's centre: a handle at left 1000, top 600, 60 wide and 120
        // high gives (1030, 660).
        val initialXRaised = overlayHandleBounds.left + overlayHandle.width / 2
        val initialYRaised = overlayHandleBounds.top + overlayHandle.height / 2

        val xAnimator = getAnimator(expand, overlayContentBar, View.X, initialXRaised.toFloat(), overlayContentBounds.left.toFloat())
        val yAnimator = getAnimator(expand, overlayContentBar, View.Y, initialYRaised.toFloat(), overlayContentBounds.top.toFloat())
        // Scale and alpha run from 0 to 1 when expanding and back again when collapsing, all in
        // one 350 ms set.
        val scaleXAnimator = getAnimator(expand, overlayContentBar, View.SCALE_X, 0F, 1F)
        val scaleYAnimator = getAnimator(expand, overlayContentBar, View.SCALE_Y, 0F, 1F)
        val alphaAnimator = getAnimator(expand, overlayContentBar, View.ALPHA, 0F, 1F)

        val set = AnimatorSet()
        set.play(xAnimator)
                .with(yAnimator)
                .with(scaleXAnimator)
                .with(scaleYAnimator)
                .with(alphaAnimator)
        set.duration = DURATION_EXPAND_OVERLAY_BAR
        set.interpolator = AccelerateDecelerateInterpolator()
        set.addListener(adapter)
        set.start()
    }

    private fun alphaForButton(button: LinearLayout) = if (button == overlayRowMeeting) buttonAlpha() else 1.0f

    private fun getAnimator(isExpanding: Boolean,
                            view: View,
                            property: Property<View, Float>,
                            collapsedState: Float, expandedState: Float): ObjectAnimator {
        // Collapsing swaps the same pair of values, so one set of start and end points serves both
        // directions.
        return if (isExpanding) {
            ObjectAnimator.ofFloat(view, property, collapsedState, expandedState)
        } else {
            ObjectAnimator.ofFloat(view, property, expandedState, collapsedState)
        }
    }

    override fun updateGlass() {
        if (glass != null) {
            // The glass is left as it is when neither the overlay nor the message popup is
            // visible.
            if (overlayLayout.visibility == View.VISIBLE || messageSimpleLayout.visibility == View.VISIBLE) {
                updateTouchableArea()
                // Passing expanded as focusable gives the glass key focus only while expanded,
                // which is when Back should collapse.
                glass?.updateArea(touchableRect, expanded)
            }
        }
    }

    private fun updateTouchableArea() {
        // The order decides the touch area: the whole overlay when expanded, else the message card
        // if shown, else just the handle.
        val touchableView = when {
            expanded -> overlayLayout
            messageSimpleLayout.visibility == View.VISIBLE -> messageSimpleLayout.findViewById<View>(R.id.overlay_message_simple_relative_layout)
            else -> overlayHandle
        }
        touchableView.getGlobalVisibleRect(touchableRect)
    }

    override fun show() {
        shown = true
        handler.post {
            log.d("Show overlay")
            overlayLayout.visibility = View.VISIBLE
            overlayHandle.visibility = View.VISIBLE
            // touchableRect may still be empty here; the layout change listeners fill it in
            // through updateGlass.
            glass = Glass(context, glassDelegate, touchableRect, glassGravity)
        }
    }

    override fun destroy() {
        shown = false
        handler.post {
            // The uplift subscription is ended as well, so no later state change reaches a
            // destroyed overlay.
            windowManager.removeView(overlayLayout)
            cleanupGlass()
            disposable.dispose()
        }
    }

    private inner class OverlayGlassDelegate : Glass.GlassTarget {
        /**
         * Touches arrive already shifted by Glass into screen coordinates; the overlay window sits
         * at (0, 0) with START and TOP gravity, so these match its own coordinates.
         */
        override fun dispatchTouchEvent(touchEvent: MotionEvent) = overlayLayout.dispatchTouchEvent(touchEvent)

        override fun dispatchKeyEventPreIme(keyEvent: KeyEvent) =
                if (keyEvent.keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP && expanded) {
                    collapse()
                    true
                } else false
    }


    private val overlayHandle: OverlayHandle = overlayLayout.findViewById(R.id.overlay_handle)
    private lateinit var overlayHandleBounds: Rect
    private val overlayContentBar: LinearLayout = overlayLayout.findViewById(R.id.overlay_bar)
    private lateinit var overlayContentBounds: Rect
    private val overlayContent: View = overlayLayout.findViewById(R.id.overlay_content)
    private val overlayCloseHandle: ImageView = overlayLayout.findViewById(R.id.overlay_close)
    private val overlayLabelMeeting: TextView = overlayLayout.findViewById(R.id.overlay_start_meeting_text)
    private val overlayLabelOpenApp: TextView = overlayLayout.findViewById(R.id.overlay_open_app_text)
    private val overlayRowMeeting: LinearLayout = overlayLayout.findViewById(R.id.overlay_start_meeting_container)
    private val overlayRowOpenApp: LinearLayout = overlayLayout.findViewById(R.id.overlay_open_app_container)
    private val overlayButtonMeeting: ImageView = overlayLayout.findViewById(R.id.overlay_start_meeting_button)
    private val overlayButtonOpenApp: ImageView = overlayLayout.findViewById(R.id.overlay_open_app_button)
    // True from the start of an expand until the start of a collapse, not only while fully
    // expanded.
    private var expanded = false

    // The last uplift state handled by the overlay.
    private var upliftState: NativeUpliftState? = null

    // Non-null also makes updateUpliftState store incoming states instead of acting on them.
    private var updateUpliftStateAfterAnimation: NativeUpliftState? = null

    private fun showStartingMeetingMessage(state: NativeUpliftState) {
        log.i("showStartingMeetingMessage")
        handler.post {
            val id = when (state) {
                NativeUpliftState.STARTING_MEETING -> R.string.overlay_starting_meeting
                NativeUpliftState.CONNECTING_AUDIO -> R.string.overlay_meeting_connecting_audio
                else -> 0
            }

            messageSimpleText.setText(id)
            messageSimpleLayout.visibility = View.VISIBLE
            // Always allow tapping the popup to hide it
            messageSimpleLayout.setOnClickListener {
                hideStartingMeetingMessage()
            }

            // Recomputes the glass so the popup becomes tappable.
            updateGlass()
        }
    }

    internal fun hideStartingMeetingMessage() {
        log.i("hideStartingMeetingMessage")
        handler.post {
            messageSimpleLayout.visibility = View.GONE
            updateGlass()
        }
    }

    private var hideOverlayHandleWhenNextMinimized = false

    private fun hideMinimizedInCallOverlay() {
        log.i("hideMinimizedInCallOverlay")
        // Hiding during an animation is deferred because collapse step 2 makes the handle visible
        // again when it ends.
        if (animationInProgress) {
            log.i("hideMinimizedInCallOverlay wait until animation completes")
            hideOverlayHandleWhenNextMinimized = true
        } else {
            log.i("hideMinimizedInCallOverlay hide OverlayHandle")
            handler.post {
                overlayHandle.visibility = View.GONE
            }
        }
    }

    private fun showMinimizedInCallOverlay() {
        log.i("showMinimizedInCallOverlay")
        handler.post {
            overlayHandle.visibility = View.VISIBLE
        }
    }

    // Must be initialized before isImContact, which reads it; property initializers run in
    // declaration order.
    private val contactId = determineContactId()
    // Declared with its null initializer before isImContact so the name set by
    // determineIfImContact is not overwritten afterwards.
    private var contactName: String? = null
    private val isImContact = determineIfImContact()
    private val overlayLabels = listOf(overlayLabelMeeting, overlayLabelOpenApp)
    private val overlayRows = listOf(overlayRowMeeting, overlayRowOpenApp)
    internal val messageSimpleLayout: FrameLayout = overlayLayout.findViewById(R.id.overlay_message_simple_frame_layout)
    internal val messageSimpleText: TextView = overlayLayout.findViewById(R.id.overlay_message_simple_text)

    init {
        // Any layout change of the handle or the whole overlay recomputes the glass area.
        overlayHandle.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateGlass() }
        overlayHandle.setOverlay(this)
        overlayLayout.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateGlass() }

        overlayContent.visibility = View.GONE

        overlayLabelOpenApp.text =
                context.resources.getString(R.string.overlay_open_app,
                        context.resources.getString(R.string.BRAND_NAME))

        // Only IM contacts get working Start Meeting clicks; others get a disabled icon, a 0.4
        // label and clicks that are only logged.
        if (isImContact) {
            overlayButtonMeeting.setOnClickListener {
                startMeeting()
            }
            overlayLabelMeeting.setOnClickListener {
                startMeeting()
            }
        } else {
            overlayButtonMeeting.setOnClickListener {
                log.user("Clicked disabled Start Meeting button")
            }
            overlayLabelMeeting.setOnClickListener {
                log.user("Clicked disabled Start Meeting label")
            }
            overlayLayout.findViewById<ImageView>(R.id.overlay_start_meeting_button)
                    .setImageResource(R.drawable.overlay_start_meeting_disabled)
            overlayLabelMeeting.alpha = 0.4f
        }

        val onClickOpenApp = View.OnClickListener {
            log.user("Clicked to Open App")
            collapseInternal {
                val intent = Intent(context, MainActivity::class.java)
                // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an
                // activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                ContextCompat.startActivity(context, intent, null)
            }
        }

        overlayButtonOpenApp.setOnClickListener(onClickOpenApp)
        overlayLabelOpenApp.setOnClickListener(onClickOpenApp)
        overlayCloseHandle.setOnClickListener {
            collapse()
        }
        overlayLayout.setOnClickListener {
            collapse()
        }

        overlayHandleBounds = Rect()
        overlayContentBounds = Rect()

        // Starts with the message popup hidden; the overlay window is added after construction on
        // the main thread.
        hideStartingMeetingMessage()
        handler.post {
            addOverlay()
        }
    }

    private fun determineContactId(): Long {
        val utils: ContactNumberUtils = get()
        val contactId = try {
            utils.contactIdFromNumber(phoneNumber, true).also {
                log.i("Contact ID $it for phone number $phoneNumber")
            }
        } catch (e: ContactNotFoundException) {
            // A number with no contact yields 0, which determineIfImContact treats as no contact.
            0L.also {
                log.i("No contact ID for phone number $phoneNumber")
            }
        }
        return contactId
    }

    private fun determineIfImContact(): Boolean {
        val utils: ChatLookupUtils = get()
        val chatAddresses = utils.chatAddressesFromNumber(phoneNumber, true)
        log.i("Chat addresses: $chatAddresses")
        val chatAddress = chatAddresses.firstOrNull()
        log.i("Chat address: $chatAddress from $phoneNumber")
        chatAddress?.let {
            contactName = get<ChatAddressUtils>().nameFromChatAddress(it)?.name
        }
        // Both a contact id and a chat address are needed; contactName is still set from the first
        // chat address even when the id is 0.
        return contactId != 0L && chatAddress != null
    }

    private fun buttonAlpha() = if (isImContact) 1.0f else 0.3f

    companion object {
        private const val DURATION_EXPAND_OVERLAY_BAR = 350L
        private const val DURATION_SHRINK_OVERLAY_BAR = 350L
        private const val DURATION_SHOW_BAR_CONTENTS = 50L
        private const val DURATION_HIDE_BAR_CONTENTS = 10L
        private const val INITIAL_FADE_LABEL_DELAY = 1000L
        private const val INITIAL_FADE_LABEL_DURATION = 500L
    }
}
