package org.telnovio.radiogo

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/** A vertical form: one place for padding, field layout, and the error line
 *  every form has. */
class Form(val a: Context) {
    private val pad = (16 * a.resources.displayMetrics.density).toInt()
    val box = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(pad * 3 / 2, pad / 2, pad * 3 / 2, 0)
    }
    val scroll = ScrollView(a).apply { addView(box) }
    /**
     * The error line stays the last child, and a screen reader announces it at once when it
     * changes.
     */
    private val problem = TextView(a).apply {
        visibility = View.GONE; accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE
        setPadding(0, pad / 2, 0, 0)
    }.also { box.addView(it) }

    /**
     * Inserted before the error line, so that line stays at the bottom.
     */
    fun text(t: String) {
        box.addView(TextView(a).apply {
            text = t; setPadding(0, pad / 2, 0, pad / 2)
        }, box.childCount - 1)
    }

    /** A labeled field; returns the edit text for reading its value later.
     *  lines above one make a taller, multi-line box. */
    fun field(hint: String, type: Int, lines: Int = 1): TextInputEditText {
        val layout = TextInputLayout(a).apply { this.hint = hint }
        val edit = TextInputEditText(layout.context).apply {
            inputType = type
            // More than one line gives a box that can grow: lines = 3 allows 3 to 6 lines.
            if (lines > 1) { minLines = lines; maxLines = lines + 3; isSingleLine = false }
            else maxLines = 1
        }
        layout.addView(edit)
        box.addView(layout, box.childCount - 1)
        return edit
    }

    /** A six-digit PIN field with an eye icon that shows or hides the digits. */
    fun pin(hint: String): TextInputEditText {
        val edit = field(hint, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        // The edit's parent is the layout's inner frame, so the layout is two levels up.
        val layout = edit.parent.parent as TextInputLayout
        layout.endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
        // Replaces any earlier filters and stops input at six digits.
        edit.filters = arrayOf(InputFilter.LengthFilter(6))
        return edit
    }

    /**
     * Once shown, the error line stays visible; this class never hides it again.
     */
    fun error(t: String) { problem.text = t; problem.visibility = View.VISIBLE }
}
