/*
 * Exercises MainActivity and its DownloadBridge under Robolectric: the page load and script
 * injection, saving page-made files into the Downloads collection through begin, chunk and finish,
 * refusing unknown ids and aborting, name sanitizing and suffixing, and the three outcomes of the
 * WebView download listener. Each test gets a freshly set-up activity through the property
 * initializers. The bridge is taken from the object registered under SCDownload, so it is the
 * instance the page would see. The downloads helper reads rows back from MediaStore so tests can
 * check name, folder and pending flag.
 */
package com.garvetec.app

import android.app.DownloadManager
import android.provider.MediaStore
import android.util.Pair
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = shadowOf(activity.findViewById<KeepAliveWebView>(R.id.webview))
    private val bridge = webView.getJavascriptInterface("SCDownload") as DownloadBridge

    @Test
    fun opensHomePageWithBridgeAndScript() {
        val view = activity.findViewById<WebView>(R.id.webview)!!
        assertTrue(view is KeepAliveWebView && view.settings.javaScriptEnabled)
        assertEquals("https://garvetec.com/", webView.lastLoadedUrl)
        // Robolectric loads no page, so onPageFinished is called by hand; the client should
        // evaluate INJECT_JS unchanged.
        webView.webViewClient.onPageFinished(view, "https://garvetec.com/")
        assertEquals(DownloadBridge.INJECT_JS, webView.lastEvaluatedJavascript)
    }

    @Test
    fun savesPageMadeFileIntoDownloads() {
        // The slash and colon in the name should each become an underscore, and the two base64
        // chunks must join back into the text checked below.
        val id = bridge.begin("a/b:c.txt", "text/plain")
        assertTrue(bridge.chunk(id, "aGVsbG8g"))
        assertTrue(bridge.chunk(id, "d29ybGQ="))
        assertTrue(bridge.finish(id))
        assertEquals("Saved to Downloads/GarveTec: a_b_c.txt", ShadowToast.getTextOfLatestToast())
        val rows = downloads()
        // The trailing 0 is IS_PENDING, cleared once finish succeeds; after begin alone the row
        // shows 1, as the next test checks.
        assertEquals(listOf("a_b_c.txt Download/GarveTec 0"), rows.map { it.first })
        assertEquals("hello world", activity.contentResolver.openInputStream(rows[0].second)!!.use { String(it.readBytes()) })
    }

    @Test
    fun bridgeRefusesUnknownIdsAndAbortRemovesTheRow() {
        // Id 99 was never returned by begin, so chunk and finish report false instead of throwing.
        assertFalse(bridge.chunk(99, "aGk="))
        assertFalse(bridge.finish(99))
        val id = bridge.begin("part.txt", "text/plain")
        assertEquals(listOf("part.txt Download/GarveTec 1"), downloads().map { it.first })
        bridge.abort(id)
        // Abort deletes the pending row, and finish on that id afterwards returns false.
        assertEquals(emptyList<Any>(), downloads())
        assertFalse(bridge.finish(id))
    }

    @Test
    fun namesAreSanitizedAndSuffixed() {
        // Blank names fall back to GarveTec-file and long ones are cut to 150 characters;
        // withSuffix puts " (n)" before the last extension, but at the end of a name like .bashrc
        // or one without a dot.
        assertEquals("GarveTec-file", DownloadBridge.safeName("   "))
        assertEquals("x".repeat(150), DownloadBridge.safeName("x".repeat(200)))
        assertEquals("x.tar (1).gz", DownloadBridge.withSuffix("x.tar.gz", 1))
        assertEquals(".bashrc (2)", DownloadBridge.withSuffix(".bashrc", 2))
        assertEquals("a (3)", DownloadBridge.withSuffix("a", 3))
    }

    @Test
    fun downloadsLinkThroughDownloadManagerWithCookie() {
        // The site's cookie must be copied into the DownloadManager request header, and the file
        // lands in Download/GarveTec under the URL's last path segment.
        CookieManager.getInstance().setCookie("https://garvetec.com", "session=abc")
        webView.downloadListener.onDownloadStart("https://garvetec.com/files/report.pdf", "", null, "application/pdf", 10)
        val dm = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        val request = shadowOf(dm.getRequest(0))
        assertTrue(request.requestHeaders.contains(Pair("cookie", "session=abc")))
        assertTrue(request.destination.path!!.endsWith("/Download/GarveTec/report.pdf"))
        assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageMadeLinkGoesToPageSaverEscaped() {
        // A data URL goes back to the page's __scSave instead of DownloadManager; in both the URL
        // and the Content-Disposition filename each quote gains a backslash and each backslash is
        // doubled.
        webView.downloadListener.onDownloadStart("data:text/plain,\"hi\"\\", "", "attachment; filename=notes\\1.txt", "text/plain", 4)
        assertEquals(
            "window.__scSave && window.__scSave(\"data:text/plain,\\\"hi\\\"\\\\\",\"notes\\\\1.txt\");",
            webView.lastEvaluatedJavascript
        )
    }

    @Test
    fun refusedLinkToastsFailure() {
        // DownloadManager.Request accepts only http and https, so this ftp link should end in the
        // failure toast.
        webView.downloadListener.onDownloadStart("ftp://garvetec.com/report.pdf", "", null, "application/pdf", 10)
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast())
    }

    /** Each Downloads row as "name path pending", with its uri. */
    private fun downloads(): List<kotlin.Pair<String, android.net.Uri>> {
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        return activity.contentResolver.query(collection, null, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                val text = listOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING)
                    .joinToString(" ") { name -> c.getString(c.getColumnIndexOrThrow(name)) }
                // Appending the row's _id to the collection URI gives a content URI the tests can
                // open to read the saved bytes.
                text to android.content.ContentUris.withAppendedId(collection, c.getLong(c.getColumnIndexOrThrow("_id")))
            }.toList()
        }
    }
}
