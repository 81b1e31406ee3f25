package com.cysadex.contacts.frontend

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.cysadex.common.Utils
import com.cysadex.cp.Gamma.R

data class NotificationAvatar(val context: Context, val avatarPhoto: Bitmap?, val contactName: String?) {
	val bitmap: Bitmap

	// Draw the avatar from either the given photo or failing that using
	// the initials of the given name.
	init {
		if (avatarPhoto == null) {
			val drawable = ContextCompat.getDrawable(context, R.drawable.circle_image_background)!!
			// The bitmap takes the background drawable's intrinsic size, so that resource sets the
			// size of the avatar.
			bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
			val canvas = Canvas(bitmap)
			drawable.setBounds(0, 0, bitmap.width, bitmap.height)
			drawable.draw(canvas)

			// Use the contact's initials, or the default initials for an unknown contact
			val initials: String
            initials = when {
                // Comparing with the localized unknown-contact label stops a placeholder name from
                // producing initials; only real names are upper-cased.
                contactName != null && (contactName != context.getString(R.string.unknown_contact)) -> Utils.initialsFromName(contactName).toUpperCase()
                else -> Utils.initialsFromName("")
            }

			// Get the location and size of the initials to draw
			val paint = Paint(Paint.ANTI_ALIAS_FLAG)
			val contrastColor = ResourcesCompat.getColor(context.resources, R.color.contact_initials, null)
			paint.color = contrastColor
			paint.textSize = context.resources.getDimension(R.dimen.notification_avatar_text_size)
			paint.typeface = Typeface.create(ResourcesCompat.getFont(context, R.font.lato_black), Typeface.NORMAL)
			paint.textAlign = Paint.Align.LEFT
			val textBound = Rect()
			// drawText takes the baseline as y, so half the glyph height is added to centre the
			// text; e.g. a 96px bitmap with 30px-high text gives baseline 63.
			paint.getTextBounds(initials, 0, initials.length, textBound)

			// Draw initials in center of circle
			canvas.drawText(initials,
					(bitmap.width - textBound.width()).toFloat() / 2,
					(bitmap.height + textBound.height()).toFloat() / 2,
					paint)
		} else {
			bitmap = makeCircularBitmap(avatarPhoto)
		}
	}

	companion object {
        // Create a circular version of the input bitmap.
        private fun makeCircularBitmap(squareBitmap: Bitmap): Bitmap {
            // Precondition: the photo is square; the circle's diameter comes from the width alone.
            val dim = squareBitmap.width.toFloat()
            val bitmap = Bitmap.createBitmap(squareBitmap.width, squareBitmap.height, Bitmap.Config.ARGB_8888)
            val paint = Paint()
            paint.isAntiAlias = true
            // CLAMP repeats edge pixels rather than tiling the source outside its bounds.
            paint.shader = BitmapShader(squareBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            val rect = RectF(0f, 0f, dim, dim)
            val canvas = Canvas(bitmap)
            // A radius equal to the full side is reduced to fit, so the rounded rect becomes a
            // circle; the corners stay transparent.
            canvas.drawRoundRect(rect, dim, dim, paint)
            return bitmap
        }
	}
}
