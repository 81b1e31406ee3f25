/*
 * Stand-in for the AutoFitEditText library (served only outside Maven Central): an EditText that
 * shrinks its text size, down to a minimum, so that its text fits on one line. Only the members
 * the app calls.
 */
package com.autofit.et.lib;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

public class AutoFitEditText extends AppCompatEditText
{
    private float mMaxTextSize;
    private float mMinTextSize;

    public AutoFitEditText(Context context)
    {
        this(context, null);
    }

    public AutoFitEditText(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public AutoFitEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        mMaxTextSize = getTextSize();
        mMinTextSize = mMaxTextSize;
    }

    /** The smallest size, in pixels, that the text may shrink to. */
    public void setMinTextSize(float minTextSize)
    {
        mMinTextSize = minTextSize;
        fitText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText();
    }

    private void fitText()
    {
        int available = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (available <= 0 || mMaxTextSize <= 0)
        {
            return;
        }

        String text = String.valueOf(getText());
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        paint.setTextSize(size);
        while (size > mMinTextSize && paint.measureText(text) > available)
        {
            size = Math.max(mMinTextSize, size - 1);
            paint.setTextSize(size);
        }

        if (size != getTextSize())
        {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
