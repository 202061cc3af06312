/*
 * Moves page downloads into Downloads/GarveTec and relays the page's share state to the foreground
 * service. Streamed saves follow a fixed call order: begin returns a positive id, chunk appends
 * decoded bytes under that id, and finish or abort removes the id and ends the save. Open saves
 * live in a shared id-keyed map. On API 29+ each save is a MediaStore row kept pending until
 * finish. Below that it is a plain File that gets a numbered name on collision. Other URLs bypass
 * the bridge and go to DownloadManager.
 */
package com.garvetec.app

import android.app.Activity
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Bridges web-page downloads into the system Downloads folder.
 *
 * An injected click hook streams blob: and data: links to native code in base64
 * chunks, which writes them into Downloads/GarveTec and finishes with a Toast.
 */
class DownloadBridge(private val activity: Activity) {

    /**
     * On API 29+ begin fills only uri; below that it fills only file, so abort deletes through
     * whichever one is non-null.
     */
    private class Pending(
        val out: OutputStream,
        val uri: Uri?,     // set on API 29+
        val file: File?,   // set on API <29
        val name: String,  // final basename used for the saved file
    )

    /**
     * Concurrent because the bridge methods can be called from threads other than the main thread.
     */
    private val pending = ConcurrentHashMap<Int, Pending>()
    /**
     * Ids start at 1, so a valid id is always positive, and -1 can mean failure; the script calls
     * abort only when the id is above 0.
     */
    private val nextId = AtomicInteger(1)

    /** Open a destination file for a streamed download. Returns an id, or -1. */
    @JavascriptInterface
    fun begin(fileName: String, mimeType: String): Int {
        /**
         * Any exception, and either null result below, makes begin return -1. The id counter has
         * still advanced by then.
         */
        return try {
            val safe = safeName(fileName)
            val mime = mimeType.ifBlank { "application/octet-stream" }
            val id = nextId.getAndIncrement()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, safe)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/GarveTec")
                    // IS_PENDING 1 keeps the new row hidden from other apps until finish sets it
                    // back to 0.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val resolver = activity.contentResolver
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: return -1
                val out = resolver.openOutputStream(uri) ?: return -1
                pending[id] = Pending(out, uri, null, safe)
            } else {
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GarveTec")
                // mkdirs returns false when the folder already exists; that result is ignored, and
                // a real failure surfaces as an exception from FileOutputStream.
                dir.mkdirs()
                var target = File(dir, safe)
                var n = 1
                // Tries numbered names until one is free. If "report.pdf" and "report (1).pdf"
                // both exist, the file is saved as "report (2).pdf".
                while (target.exists()) {
                    target = File(dir, withSuffix(safe, n++))
                }
                // The resolved name is kept so the toast shows the suffixed name actually written.
                pending[id] = Pending(FileOutputStream(target), null, target, target.name)
            }
            id
        } catch (e: Exception) {
            -1
        }
    }

    /** Append a base64-encoded chunk. Returns false on failure (caller should abort). */
    @JavascriptInterface
    fun chunk(id: Int, base64: String): Boolean {
        val entry = pending[id] ?: return false
        return try {
            // Each chunk is a separately encoded base64 string, so each one decodes on its own
            // with its own padding.
            entry.out.write(Base64.decode(base64, Base64.DEFAULT))
            true
        } catch (e: Exception) {
            // A failed write drops the entry and deletes the partial output here. The script's
            // later abort for the same id then finds nothing and returns.
            abort(id)
            false
        }
    }

    /** Finalize a download and show the result. */
    @JavascriptInterface
    fun finish(id: Int): Boolean {
        // Removing the entry first means a repeated finish, or a chunk arriving after it, returns
        // false.
        val entry = pending.remove(id) ?: return false
        return try {
            entry.out.flush()
            entry.out.close()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && entry.uri != null) {
                val values = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                // Clearing IS_PENDING publishes the finished file to other apps.
                activity.contentResolver.update(entry.uri, values, null, null)
            }
            toast("Saved to Downloads/GarveTec: ${entry.name}")
            true
        } catch (e: Exception) {
            toast("Could not save ${entry.name}")
            false
        }
    }

    /** Discard a partial download. */
    @JavascriptInterface
    fun abort(id: Int) {
        // Unknown or already finished ids are a silent no-op.
        val entry = pending.remove(id) ?: return
        // The stream is closed before the delete, and each step swallows its own errors so cleanup
        // never throws back into the page.
        try { entry.out.close() } catch (_: Exception) {}
        try {
            entry.uri?.let { activity.contentResolver.delete(it, null, null) }
            entry.file?.delete()
        } catch (_: Exception) {}
    }

    /**
     * Called by the page's poller when the share state changes; forwards the
     * state to the foreground service.
     */
    @JavascriptInterface
    fun setTransferState(state: String) {
        // Stored in the volatile companion field before the service update is posted to the UI
        // thread.
        transferState = state
        activity.runOnUiThread { GarveTecForegroundService.update(activity, state) }
    }

    private fun toast(msg: String) {
        // Toast must be shown from the UI thread, while bridge callbacks may arrive on another
        // thread.
        activity.runOnUiThread {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * INJECT_JS runs once per page and only when the SCDownload interface is present. It handles
     * blob: and data: hrefs from clicks on a[download] and from click() on a detached anchor. It
     * fetches each blob and sends it in 512 KiB slices, encoded with the step loop so no single
     * apply call gets a huge argument list. Every 2 seconds it reports the share state, and only
     * when the state has changed.
     */
    companion object {
        /** Current share state reported by the page. */
        @Volatile
        var transferState: String = "idle"

        fun safeName(raw: String): String {
            // Trimming happens after the replacement, so "  a/b:c.txt " becomes "a_b_c.txt". Input
            // that is blank after trimming falls back to "GarveTec-file", and longer names are cut
            // to 150 characters.
            val cleaned = raw.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim()
            return if (cleaned.isEmpty()) "GarveTec-file" else cleaned.take(150)
        }

        fun withSuffix(name: String, n: Int): String {
            // Only a dot after the first character counts as an extension. So "a.tar.gz" with 1
            // gives "a.tar (1).gz", while ".bashrc" gives ".bashrc (1)".
            val dot = name.lastIndexOf('.')
            return if (dot > 0) "${name.substring(0, dot)} ($n)${name.substring(dot)}" else "$name ($n)"
        }

        /**
         * blob: and data: downloads are routed to the in-page saver; anything else is
         * handed to the system DownloadManager (shows a download notification and
         * lands in Downloads/GarveTec).
         */
        fun handleNativeDownload(context: Context, webView: WebView, url: String, contentDisposition: String?, mimeType: String?) {
            when {
                // These URLs only resolve inside the page, so the page script fetches them itself.
                // If the hook is not installed, the window.__scSave guard makes the call do
                // nothing.
                url.startsWith("blob:") || url.startsWith("data:") -> {
                    // The URL is passed as null, so the name comes only from the content
                    // disposition and MIME type. begin sanitizes it later.
                    val fileName = URLUtil.guessFileName(null, contentDisposition, mimeType)
                    webView.evaluateJavascript(
                        "window.__scSave && window.__scSave(${jsString(url)},${jsString(fileName)});",
                        null
                    )
                }
                else -> {
                    try {
                        // Sanitized here because the name becomes part of the destination path.
                        val fileName = safeName(URLUtil.guessFileName(url, contentDisposition, mimeType))
                        val request = DownloadManager.Request(Uri.parse(url))
                        request.setMimeType(mimeType)
                        // Carry the session cookie so authenticated downloads work.
                        CookieManager.getInstance().getCookie(url)?.let { request.addRequestHeader("cookie", it) }
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        // The file lands in Downloads/GarveTec under the sanitized name.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "GarveTec/$fileName")
                        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                        dm.enqueue(request)
                        // The toast reports that the download was queued, not that it completed.
                        Toast.makeText(context, "Downloading $fileName", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        Toast.makeText(context, "Download failed", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        private fun jsString(s: String): String {
            // Backslashes are escaped first so the ones added for quotes and newlines are not
            // doubled. For example, a"b becomes "a\"b".
            val escaped = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
            return "\"$escaped\""
        }

        /** JavaScript to inject into pages. Installs once per page. */
        const val INJECT_JS = """
(function () {
  if (window.__scInstalled || !window.SCDownload) return;
  window.__scInstalled = true;
  var CHUNK = 512 * 1024;
  function toBase64(buf) {
    var bytes = new Uint8Array(buf), bin = '', step = 0x8000;
    for (var i = 0; i < bytes.length; i += step) {
      bin += String.fromCharCode.apply(null, bytes.subarray(i, i + step));
    }
    return btoa(bin);
  }
  window.__scSave = async function (url, name) {
    var id = -1;
    try {
      var blob = await (await fetch(url)).blob();
      id = SCDownload.begin(name || 'GarveTec-file', blob.type || '');
      if (id < 0) throw new Error('Could not create the file');
      for (var off = 0; off < blob.size; off += CHUNK) {
        var part = await blob.slice(off, off + CHUNK).arrayBuffer();
        if (!SCDownload.chunk(id, toBase64(part))) throw new Error('Could not write the file');
      }
      SCDownload.finish(id);
    } catch (e) {
      if (id > 0) SCDownload.abort(id);
      console.warn('GarveTec save failed', e);
    }
  };
  function handle(a) {
    var href = a.getAttribute('href') || '';
    if (href.indexOf('blob:') === 0 || href.indexOf('data:') === 0) {
      window.__scSave(a.href, a.getAttribute('download') || '');
      return true;
    }
    return false;
  }
  document.addEventListener('click', function (e) {
    var a = e.target && e.target.closest ? e.target.closest('a[download]') : null;
    if (a && handle(a)) { e.preventDefault(); e.stopPropagation(); }
  }, true);
  var originalClick = HTMLAnchorElement.prototype.click;
  HTMLAnchorElement.prototype.click = function () {
    if (this.hasAttribute('download') && !this.isConnected && handle(this)) return;
    return originalClick.call(this);
  };
  // Tell the app when a share is active so it shows the GarveTec notification
  // (and keeps running in the background) only while it is needed.
  var lastState = '';
  setInterval(function () {
    var state = 'idle';
    try {
      if (typeof sendingActive !== 'undefined' && sendingActive) state = 'sending';
      else if (typeof recvConnActive !== 'undefined' && recvConnActive &&
               !(typeof recvCompleted !== 'undefined' && recvCompleted)) state = 'receiving';
      else if (typeof sessionActive !== 'undefined' && sessionActive) state = 'waiting';
    } catch (e) {}
    if (state !== lastState) {
      lastState = state;
      try { SCDownload.setTransferState(state); } catch (e) {}
    }
  }, 2000);
})();
"""
    }
}
