package com.cysadex.util.tinted

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.cysadex.cp.Gamma.R
import com.cysadex.util.ResourceUtils

/**
 * An image view which is tinted with the brand icon tint, unless its drawable is one of the
 * brand-switched resources.
 */
open class TintedImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AppCompatImageView(context, attrs, defStyleAttr) {

    // Resource id of the current drawable used by this image
    private var resourceId: Int = 0

    companion object {
        private const val ATTR_NAME_SRC = "src"
    }

    /**
     * Set up the image view after construction.
     * Set drawable resource and color filter.
     */
    init {
        // The src attribute is read here so an XML-declared image is tinted by the same rule as
        // one set later.
        val id = getSrcResIdFromAttrs(attrs)
        setTinting(id)
    }

    /**
     * Sets the content of this ImageView to the specified resource.
     * Remember the resource being set and change the tint appropriately.
     *
     * @param resId the resource identifier of the drawable
     */
    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        // The id is remembered as well, so resetColorFilter can reapply the same decision.
        setTinting(resId)
    }

    /**
     * Reset the layer color filter currently applied to this ImageView.
     */
    fun resetColorFilter() {
        clearColorFilter()
        // clearColorFilter removes any filter first, so a brand-switched, unnamed or -1 resource
        // ends up untinted.
        setTinting(resourceId)
    }

    /**
     * Activates the desired color filter for the image based on resId resource.
     */
    private fun setTinting(resId: Int) {
        // Remember the current resource
        resourceId = resId
        // Don't attempt to set a tint for other than a valid resource id.
        if (resId == -1) {
            return
        }
        // Don't set a tint for an unnamed resource or any of the brand-switched resources
        val resourceName = ResourceUtils.getDrawableResourceName(resId) ?: return
        // Resources are matched by entry name against this array, which is read again on every
        // call.
        val brandSwitchedResources = ResourceUtils.getStringsFromResources(context, R.array.BRAND_SWITCHED_RESOURCES)
        if (brandSwitchedResources.contains(resourceName)) {
            clearColorFilter()
            return
        }
        // Change the tint to the specified color
        setColorFilter(ContextCompat.getColor(context, R.color.BRAND_ICON_TINT), PorterDuff.Mode.SRC_IN)
    }

    /**
     * Extract the resource id for the image from the AttributeSet.
     */
    private fun getSrcResIdFromAttrs(attrs: AttributeSet?): Int {
        if (attrs == null) {
            return -1
        }
        val attrCount = attrs.attributeCount
        for (index in 0 until attrCount) {
            // Only the attribute's name is compared, not its namespace, and the first "src" found
            // wins.
            if (ATTR_NAME_SRC == attrs.getAttributeName(index)) {
                // This gives -1 when src is not a resource reference, which setTinting treats as
                // no resource.
                return attrs.getAttributeResourceValue(index, -1)
            }
        }
        return -1
    }
}
