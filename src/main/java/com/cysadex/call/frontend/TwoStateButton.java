package com.cysadex.call.frontend;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A Button with two states, "checked" and "unchecked", that can be toggled.
 */
public class TwoStateButton extends AppCompatButton implements Checkable
{
    private static final String TAG = "TwoStateButton";

    private final static int[] CHECKED_STATE_SET =
    {
        android.R.attr.state_checked
    };

    /** Holds the current state of the Button */
    private boolean mChecked;

    public TwoStateButton(Context context)
    {
        super(context);
        init();
    }

    public TwoStateButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public TwoStateButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    protected void init()
    {
        // Clickable so that taps reach performClick and toggle the state.
        setClickable(true);
    }

    /**
     * Returns the state of the button.
     */
    @Override
    public boolean isChecked()
    {
        return mChecked;
    }

    /**
     * Sets the state of the button and refreshes the drawable state.
     */
    @Override
    public void setChecked(boolean checked)
    {
        // Redraws only on a real change, so setting the same state twice is a no-op.
        if (mChecked != checked)
        {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    /**
     * Adds additional TextView states. Needed in order for the
     * "state_checked" drawable to be used when the state is active.
     */
    @Override
    protected int[] onCreateDrawableState(int extraSpace)
    {
        // Reserves one extra slot, which mergeDrawableStates needs to append state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (isChecked())
        {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }

        return drawableState;
    }

    /** Keep all Drawables in sync according to the state of the Button */
    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        final int[] state = getDrawableState();

        // Compound drawables and the background get the same state array, so state_checked
        // selectors in any of them follow the button.
        for (Drawable drawable : getCompoundDrawables())
        {
            if (drawable != null)
            {
                drawable.setState(state);
            }
        }

        Drawable bgDrawable = getBackground();

        if (bgDrawable != null)
        {
            bgDrawable.setState(state);
        }
    }

    /** Just toggle the checked state; no observers to notify */
    @Override
    public void toggle()
    {
        setChecked(!mChecked);
    }

    /** Toggle first, so that click listeners see the new state */
    @Override
    public boolean performClick()
    {
        toggle();
        return super.performClick();
    }
}
