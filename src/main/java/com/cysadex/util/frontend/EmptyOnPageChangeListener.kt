package com.cysadex.util.frontend

import androidx.viewpager.widget.ViewPager

/**
 * An OnPageChangeListener with empty implementations of all its methods, so that subclasses
 * override only those they are interested in.
 */
open class EmptyOnPageChangeListener : ViewPager.OnPageChangeListener {

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
