package com.cysadex.util.frontend

import android.view.animation.Animation

/**
 * An extension of AnimationListener that supplies empty implementations of all the methods in AnimationListener.
 * This allows us to specify only those methods of AnimationListener that we are interested in.
 */
open class EmptyAnimationListener : Animation.AnimationListener {

    /**
     * Every callback is a no-op, so subclasses override only the events they need.
     */
    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {}

    override fun onAnimationRepeat(animation: Animation) {}
}
