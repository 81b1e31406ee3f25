/*
 * Keeps a checked flag on an image button that flips on each click, and exposes it as the
 * platform's checked drawable state so state-based drawables can show it. A state change calls
 * refreshDrawableState, which rebuilds the state through onCreateDrawableState;
 * drawableStateChanged then copies that state onto the background.
 */
package com.cysadex.call.frontend;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * ImageButton that implements Checkable.
 */
public class CheckableImageButton extends AppCompatImageButton implements Checkable
{
    private static final int[] CHECKED_STATE_SET =
    {
            android.R.attr.state_checked
    };

    private static final String TAG = "CheckableImageButton";
    private boolean mChecked;

    public CheckableImageButton(Context context)
    {
        super(context);
        init();
    }

    public CheckableImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public CheckableImageButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    protected void init ()
    {
        setClickable(true);
    }

    @Override
    public boolean isChecked ()
    {
        return mChecked;
    }

    @Override
    public void setChecked (boolean checked)
    {
        // Refresh only on a real change, so setting the same value twice triggers no drawable
        // update.
        if (mChecked != checked)
        {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public int[] onCreateDrawableState (int extraSpace)
    {
        // Asks for one spare slot so the merged checked state has room in the returned array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked())
        {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void drawableStateChanged ()
    {
        super.drawableStateChanged();

        // Explicitly set the state on the background because
        // it seems not to work automatically.
        final int[] myDrawableState = getDrawableState();
        final Drawable background = getBackground();
        if (background != null)
        {
            // The background gets the merged state, so it reflects the checked flag too.
            background.setState(myDrawableState);
        }
    }

    @Override
    public void toggle()
    {
        setChecked(!mChecked);
    }

    @Override
    public boolean performClick()
    {
        // Toggles before super.performClick so click listeners already see the new checked value.
        toggle();
        return super.performClick();
    }
}
