package com.garvetec.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/** The app's screen: the GarveTec page in a KeepAliveWebView, with the DownloadBridge as its `SCDownload`. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val webView = findViewById<KeepAliveWebView>(R.id.webview)!!
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.addJavascriptInterface(DownloadBridge(this), "SCDownload")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // The script installs itself once a page.
                view.evaluateJavascript(DownloadBridge.INJECT_JS, null)
            }
        }
        webView.setDownloadListener { url, _, contentDisposition, mimeType, _ ->
            DownloadBridge.handleNativeDownload(this, webView, url, contentDisposition, mimeType)
        }
        webView.loadUrl(HOME_URL)
        askPermission()
    }

    /** Notifications for the share (API 33+), or storage for the bridge's file branch (below API 29). */
    private fun askPermission() {
        val permission = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> Manifest.permission.POST_NOTIFICATIONS
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> Manifest.permission.WRITE_EXTERNAL_STORAGE
            else -> return
        }
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(permission), 1)
        }
    }

    override fun onDestroy() {
        // No share notification outlives the page.
        GarveTecForegroundService.update(this, "idle")
        super.onDestroy()
    }

    companion object {
        const val HOME_URL = "https://garvetec.com/"
    }
}
