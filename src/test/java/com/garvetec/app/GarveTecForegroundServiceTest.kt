/*
 * Checks under Robolectric that a share state reported through DownloadBridge starts
 * GarveTecForegroundService, that the started service shows matching notification text and sets
 * running, that a KeepAliveWebView holds back a GONE window change only while running is true, and
 * that "idle" stops the same service component. One test runs these steps in order because running
 * is a companion field shared by every step, and the visibility check needs the service created
 * first and destroyed after.
 */
package com.garvetec.app

import android.app.Activity
import android.app.Notification
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewProvider
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GarveTecForegroundServiceTest {

    @Test
    fun shareStateRunsServiceAndKeepsPageVisible() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val bridge = DownloadBridge(activity)
        bridge.setTransferState("sending")
        val app = shadowOf(activity.application)
        val started = app.nextStartedService
        assertEquals(GarveTecForegroundService::class.java.name, started.component!!.className)

        // Robolectric only records started intents, so the service is built from the recorded one;
        // create() sets running, and startCommand should read the "sending" state into "Sending
        // files".
        val service = Robolectric.buildService(GarveTecForegroundService::class.java, started).create().startCommand(0, 0)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Sending files", notification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(GarveTecForegroundService.running)

        val webView = KeepAliveWebView(activity)
        val passedOn = recordWindowVisibility(webView)
        // While running is true this GONE is expected to reach the provider as VISIBLE; after
        // destroy the second GONE passes unchanged, giving [VISIBLE, GONE].
        webView.dispatchWindowVisibilityChanged(View.GONE)
        service.destroy()
        assertFalse(GarveTecForegroundService.running)
        webView.dispatchWindowVisibilityChanged(View.GONE)
        assertEquals(listOf(View.VISIBLE, View.GONE), passedOn)

        bridge.setTransferState("idle")
        assertEquals(started.component, app.nextStoppedService.component)
    }

    /** Swaps in a WebView provider that records the window visibility the WebView passes on. */
    private fun recordWindowVisibility(webView: WebView): MutableList<Int> {
        val passedOn = mutableListOf<Int>()
        // The provider proxy answers every call with this delegate, and the delegate records each
        // onWindowVisibilityChanged argument and returns null.
        val delegate = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewProvider.ViewDelegate::class.java)) { _, method, args ->
            if (method.name == "onWindowVisibilityChanged") passedOn += args[0] as Int
            null
        }
        val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewProvider::class.java)) { _, _, _ -> delegate }
        // Setting WebView's private mProvider by reflection sends the later visibility callbacks
        // to the proxies above.
        WebView::class.java.getDeclaredField("mProvider").apply { isAccessible = true }.set(webView, provider)
        return passedOn
    }
}
