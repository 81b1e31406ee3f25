package com.cysadex.common.frontend;

/**
 * Told by a CirclePageIndicator when the selected page of its ViewPager changes.
 */
public interface PageIndicator
{
    void onSelectedPageChanged(int position);
}
