/*
 * Stand-in for the Kotlin Android Extensions synthetic property of layout checkbox_settings_view
 * (the compiler plugin is gone): finds the view with id checkbox.
 */
package kotlinx.android.synthetic.main.checkbox_settings_view.view

import android.view.View
import android.widget.CheckBox
import com.cysadex.cp.Gamma.R

val View.checkbox: CheckBox
    get() = findViewById(R.id.checkbox)
