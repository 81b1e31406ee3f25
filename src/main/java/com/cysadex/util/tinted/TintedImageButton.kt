package com.cysadex.util.tinted

import android.content.Context
import android.util.AttributeSet

/**
 * An image button which is tinted with the brand icon tint, in the same way as [TintedImageView].
 */
class TintedImageButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : TintedImageView(context, attrs, defStyleAttr)
