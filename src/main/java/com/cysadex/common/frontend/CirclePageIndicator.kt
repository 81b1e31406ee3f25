package com.cysadex.common.frontend

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.cysadex.cp.Gamma.R
import com.cysadex.log.Logger

/**
 * Page indicator that shows a circle per page in the ViewPager, with the current page filled.
 */
class CirclePageIndicator(context: Context, attrs: AttributeSet) : View(context, attrs), ViewPager.OnPageChangeListener {

  /***** Paint to draw the Circles *****/

  // Draws unfilled circles
  private val activePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
    color = ContextCompat.getColor(context, R.color.TEXT_COLOR_SECONDARY_INVERT)
  }

  // Draws filled circles
  private val inactivePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
    color = ContextCompat.getColor(context, R.color.TEXT_COLOR_PRIMARY_INVERT)
  }

  /***** State for keeping track of where we are in the view pager *****/

  // The page we are currently showing
  private var currentPage: Int = 0

  // The offset within the page we are currently showing
  private var currentOffset: Int = 0

  // Whether we are still scrolling or not
  private var scrollState: Int = ViewPager.SCROLL_STATE_IDLE

  // The ViewPager whose state we reflect
  private var viewPager: ViewPager? = null

  // We notify the pageIndicator when the selected page is changed
  private var pageIndicator: PageIndicator? = null

  init {
    log.d("CirclePageIndicator constructor")
  }

  /**
   * OnDraw method (called by Android) - this is where the indicator is actually updated.
   *
   * This uses the size and position of the view pager to update the number and position of the
   * circles
   *
   * @param canvas The Canvas to draw on
   */
  override fun onDraw(canvas: Canvas) {
    log.d("onDraw")
    super.onDraw(canvas)

    // Logic so this works in the UI Visual Editor
    val numPages = if (isInEditMode) {
      5
    } else viewPager?.adapter?.count ?:
      // For all other errors, show a single circle
      1.apply {
        log.w("No view pager $viewPager" )
      }

    // current page position is the page we have arrived at plus the offset in whole pages
    val currentPagePosition = if (isInEditMode) 0 else viewPager?.takeIf { it.adapter != null }?.let {
      currentPage + (if (it.width > 0) currentOffset/it.width else 0)
    } ?: 0

    // Centres the row. For example, width 200 and 5 pages give 100 - 4*24/2 = 52, so centres fall
    // at 52, 76, 100, 124 and 148.
    val circleX = width / 2.0f - (numPages - 1)* GAP_BETWEEN_CENTRES / 2.0f
    var currentCircleX = circleX
    for (index in 0 until numPages) {
      log.d("Drawing unfilled circle $index at x-coordinate $currentCircleX" )
      // y equals the radius, so each circle touches the top edge of the view.
      canvas.drawCircle(currentCircleX, CIRCLE_RADIUS, CIRCLE_RADIUS, activePaint)
      currentCircleX += GAP_BETWEEN_CENTRES
    }

    // Drawn last, so the filled circle covers the unfilled one at the same centre.
    val circleXOfCurrentPage = circleX + (currentPagePosition * GAP_BETWEEN_CENTRES)
    log.d("Drawing filled circle at x-co-ordinate $circleXOfCurrentPage" )
    canvas.drawCircle(circleXOfCurrentPage, CIRCLE_RADIUS, CIRCLE_RADIUS, inactivePaint)

  }

  /**
   * Notifies the circle view that there is a view pager that it is reflecting.
   * The pageIndicator is notified when the selected page of the ViewPager changes
   *
   * @param view The ViewPager to reflect
   * @param pageIndicator The PageIndicator to tell when we swipe/select page
   */
  fun setViewPager(view: ViewPager, pageIndicator: PageIndicator) {
    log.d("setViewPager")
    this.pageIndicator = pageIndicator
    this.viewPager = view
    // Replaces any page-change listener already set on the pager.
    view.setOnPageChangeListener(this)
    invalidate()
  }

  /**
   * Called when the scroll state changes. Useful for detecting when the user begins dragging, when
   * the view pager is automatically settling to the current page, or when it is fully stopped/idle
   * @param state Can be {@link androidx.viewpager.widget.ViewPager#SCROLL_STATE_IDLE},
   *        {@link androidx.viewpager.widget.ViewPager#SCROLL_STATE_DRAGGING} or
   *        {@link androidx.viewpager.widget.ViewPager#SCROLL_STATE_SETTLING}
   */
  override fun onPageScrollStateChanged(state: Int) {
    log.d("onPageScrollStateChanged")
    this.scrollState = state
  }

  /**
   * This method will be invoked when the current page is scrolled.
   *
   * @param position Position index of the first page currently being displayed. Page position+1
   * will be visible if positionOffset is nonzero.
   * @param positionOffset Value from [0, 1) indicating the offset from the page at position.
   * @param positionOffsetPixels Value in pixels indicating the offset from position.
   */
  override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    log.d("onPageScrolled")
    // Each scroll event stores the position and pixel offset and redraws.
    this.currentPage = position
    this.currentOffset = positionOffsetPixels
    invalidate()
  }

  /**
   * This method will be invoked when a new page becomes selected.
   * @param position Position index of the new selected page.
   */
  override fun onPageSelected(position: Int) {
    log.d("onPageSelected")
    // If we have tapped the page, so the page has changed, but have not scrolled, then we do not
    // get the onPageScrolled method called, so the current page is only updated, and the view
    // re-rendered in here.
    // This is not done in the case of swiping across, because the onPageScrolled method handles
    // this.
    if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
      log.d("Stopped scrolling - update the page we are showing" )
      this.currentPage = position
      invalidate()
    }
    // Notify the pageIndicator that we have selected a page
    pageIndicator!!.onSelectedPageChanged(position)
  }

  companion object {
    private val log = Logger(CirclePageIndicator::class.java)
    // Distance between the centres of two page indicator circles
    private const val GAP_BETWEEN_CENTRES = 24.0f
    /**
     * Radius 8, so neighbouring circles of diameter 16 leave a gap of 8.
     */
    private const val CIRCLE_RADIUS = GAP_BETWEEN_CENTRES / 3.0f
  }
}
