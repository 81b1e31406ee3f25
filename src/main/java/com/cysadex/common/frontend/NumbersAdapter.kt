package com.cysadex.common.frontend

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/**
 * An adapter that provides an implementation of getView which adds pixel
 * padding and sets a size and style.
 *
 */
class NumbersAdapter(private val context: Context, private val numbers: Array<String>) :
    BaseAdapter() {
    override fun getCount(): Int {
        return numbers.size
    }

    override fun getItem(position: Int): Any {
        return numbers[position]
    }

    override fun getItemId(position: Int): Long {
        // The item ID is just the position, so IDs are not stable if the array changes.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A new TextView is built on every call and convertView is never reused.
        val textView = TextView(context)
        textView.text = numbers[position]
        // Padding is in raw pixels (left 12, top 20, right 10, bottom 20), so its physical size
        // varies with screen density. The text size of 20 is in sp.
        textView.setPadding(12, 20, 10, 20)
        textView.textSize = 20f
        // Make the first number bold.
        if (position == 0) {
            textView.setTypeface(null, Typeface.BOLD)
        }
        return textView
    }
}
