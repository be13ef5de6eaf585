/*
 * Turns card text into a standalone HTML page and shows it in a WebView. setLaTeX builds the page
 * and loads it from the asset folder, and the page's onload handler runs KaTeX over the body.
 */
package me.pellania.latexcards.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.webkit.WebView

/**
 * Shows a card's content with its LaTeX rendered by KaTeX, which the app carries in its assets
 * (assets/katex), so no network is needed.
 */
@SuppressLint("SetJavaScriptEnabled")
class LaTeXView(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    init {
        // Without JavaScript the onload renderMathInElement call never runs, and the delimiters
        // stay as plain text.
        settings.javaScriptEnabled = true
        // The page sets no background, so whatever lies behind the view shows through.
        setBackgroundColor(Color.TRANSPARENT)
    }

    fun setLaTeX(content: String) {
        // The asset base URL lets the page's relative katex/ links load from assets/katex.
        loadDataWithBaseURL("file:///android_asset/", page(content), "text/html", "utf-8", null)
    }

    /**
     * The body's pre-wrap style keeps the content's line breaks and spaces.
     */
    companion object {
        /** The content is HTML-escaped; auto-render then typesets its $…$, $$…$$, \(…\) and \[…\] parts. */
        fun page(content: String) = """
            <!DOCTYPE html>
            <html>
            <head>
            <meta charset="utf-8">
            <meta name="viewport" content="width=device-width, initial-scale=1">
            <link rel="stylesheet" href="katex/katex.min.css">
            <script src="katex/katex.min.js"></script>
            <script src="katex/auto-render.min.js"></script>
            <style>body { margin: 0; text-align: center; white-space: pre-wrap; }</style>
            </head>
            <body onload="renderMathInElement(document.body, { delimiters: [
                { left: '$$', right: '$$', display: true },
                { left: '\\[', right: '\\]', display: true },
                { left: '$', right: '$', display: false },
                { left: '\\(', right: '\\)', display: false }
            ], throwOnError: false })">${TextUtils.htmlEncode(content)}</body>
            </html>
        """.trimIndent()
    }

}
