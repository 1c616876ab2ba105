package com.drarator.rebuilt

import android.webkit.WebView

/**
 * The ad strip's slots. The ad service is not rebuilt here: a slot loads a plain placeholder page
 * that names it.
 */
object AdSlots {
    fun loadInto(view: WebView, slot: Int) {
        view.loadDataWithBaseURL(
            null,
            "<html><body style=\"margin:0;background:#eeeeee;color:#333333;font:13px sans-serif;text-align:center\">إعلان · $slot</body></html>",
            "text/html",
            "utf-8",
            null
        )
    }
}
