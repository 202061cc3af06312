package com.garvetec.app

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.webkit.WebView

/**
 * A WebView that reports itself as visible while the foreground service is running,
 * so the page keeps rendering when the app is in the background.
 */
class KeepAliveWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.webViewStyle,
) : WebView(context, attrs, defStyleAttr) {

    override fun onWindowVisibilityChanged(visibility: Int) {
        if (visibility != View.VISIBLE && GarveTecForegroundService.running) {
            // Report VISIBLE so the WebView doesn't pause the page, which keeps its timers and the
            // transfer running while backgrounded; once the service stops, real visibility passes
            // through.
            super.onWindowVisibilityChanged(View.VISIBLE)
        } else {
            super.onWindowVisibilityChanged(visibility)
        }
    }
}
