/*
 * Feeds a list of ResolveInfo entries to a list view, one row per entry showing the app's icon and
 * label, with each row's position doubling as its item id.
 */
package com.cysadex.common.frontend

import android.content.Context
import android.content.pm.ResolveInfo
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.cysadex.cp.Gamma.R
import com.cysadex.util.frontend.ViewUtils

/**
 * An adapter for the Choose App Dialog.
 */
class ApplicationChooserAdapter(
    private val context: Context,
    private val items: List<ResolveInfo>
) : BaseAdapter() {
    override fun getCount(): Int {
        return items.size
    }

    /**
     * Throws IndexOutOfBoundsException for any position outside 0 until count.
     */
    override fun getItem(position: Int): ResolveInfo {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Inflates a fresh row on every call and ignores convertView, so no row is reused; the icon
     * and label are both loaded through the context's package manager.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val resolveInfo = items[position]

        // The !! throws if the context yields no LayoutInflater service.
        val inflater = ContextCompat.getSystemService(context, LayoutInflater::class.java)!!
        val row = inflater.inflate(R.layout.choose_app_dialog, null)
        val imageView = row.findViewById<ImageView>(R.id.app_image)
        val packageManager = context.packageManager
        // The loaded icon drawable becomes a Bitmap here, because setImageBitmap only accepts a
        // Bitmap.
        imageView.setImageBitmap(ViewUtils.getBitmapFromDrawable(resolveInfo.loadIcon(packageManager)))
        val nameView = row.findViewById<TextView>(R.id.app_name)
        nameView.text = resolveInfo.loadLabel(packageManager)
        nameView.gravity = Gravity.CENTER_VERTICAL

        return row
    }
}
