package com.cysadex.rating.frontend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Helper class for the edit text in the rating screen.
 * OnBackPressed is not called while the keyboard is shown, this means that the back key
 * will close the activity even when the keyboard is shown. We want it to instead close just the keyboard.
 */

public class RatingCommentEditText extends AppCompatEditText
{
    private OnEditTextImeBackListener mOnImeBack;

    public RatingCommentEditText(Context context)
    {
        super(context);
    }

    public RatingCommentEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RatingCommentEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Back reaches this view before the keyboard handles it, which onBackPressed does not while
     * the keyboard is open. The listener is told on key-up only, once per press.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // User has pressed Back key. So hide the keyboard.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
        {

            if(mOnImeBack != null)
            {
                mOnImeBack.onImeBack(this);
            }
        }
        // The event is still passed on, so the default Back handling is kept.
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Only one listener is held; a new call replaces it, and null turns the callback off.
     */
    public void setOnEditTextImeBackListener(OnEditTextImeBackListener listener)
    {
        mOnImeBack = listener;
    }
}
