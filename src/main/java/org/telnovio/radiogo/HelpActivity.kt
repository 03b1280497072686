/*
 * Builds a help screen by reading the how_to_use.txt asset once in onCreate, splitting it into
 * paragraphs at blank lines, and adding one TextView per paragraph to the help_body container.
 * Headings get a larger Material text style, extra top padding and the accessibility heading flag.
 * The toolbar's navigation button finishes the activity.
 */
package org.telnovio.radiogo

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.color.MaterialColors

/**
 * A help screen, built from the how_to_use.txt asset.
 */
class HelpActivity : MainActivityBase() {

    override val snackAnchor: View? get() = null

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        val root = findViewById<View>(R.id.root)
        fitBars(root)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        val body = findViewById<LinearLayout>(R.id.help_body)
        // Twelve density-independent pixels converted to pixels; at density 2.0 this is 24 px, so
        // a heading gets 48 px above it and every paragraph gets 12 px below it (body text also 12
        // px above).
        val gap = (12 * resources.displayMetrics.density).toInt()

        // The whole text, formatted: paragraphs are separated by blank lines; a paragraph that
        // starts with "# " (or is all upper-case) becomes a heading, and the lines of any other
        // paragraph are trimmed.
        val lines = assets.open("how_to_use.txt").bufferedReader().use { it.readText() }
        // A newline, then any whitespace, then another newline ends a paragraph, so a line holding
        // only spaces still separates two paragraphs.
        for (block in lines.split(Regex("\\n\\s*\\n"))) {
            val paragraph = block.trim()
            if (paragraph.isEmpty()) continue
            // The all-upper-case test needs at least one letter, because a paragraph such as "---"
            // or "2024" equals its own upper-case form and would otherwise count as a heading.
            val heading = paragraph.startsWith("# ")
                || (paragraph.any { it.isLetter() } && paragraph == paragraph.uppercase())
            val view = TextView(this).apply {
                // Only the "# " marker is stripped; an all-upper-case heading keeps its text and
                // goes through the per-line trim like body text.
                text = if (paragraph.startsWith("# ")) paragraph.substring(2)
                    else paragraph.lines().joinToString("\n") { it.trim() }
                if (heading) setTextAppearance(
                    com.google.android.material.R.style.TextAppearance_Material3_TitleLarge)
                else setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodyLarge)
                setTextColor(MaterialColors.getColor(this, com.google.android.material.R.attr.colorOnSurface))
                setPadding(0, if (heading) gap * 2 else gap / 2, 0, gap / 2)
            }
            if (heading) ViewCompat.setAccessibilityHeading(view, true)
            body.addView(view)
        }
    }
}
