package com.garvetec.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: launches MainActivity with Robolectric as its Android host and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val webView = shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<KeepAliveWebView>(R.id.webview))
        println("Loaded page: ${webView.lastLoadedUrl}")
        println("SCDownload: ${webView.getJavascriptInterface("SCDownload")}")
    }
}
