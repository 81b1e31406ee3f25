package com.cysadex.common.frontend;

/**
 * Implemented by the logged-in fragments, so that the hosting activity can offer them the back
 * key before handling it itself.
 */
public interface LoggedInInterface
{
    /**
     * @return true if the fragment consumed the back press, false to let the activity handle it
     */
    boolean onBackPressed();
}
