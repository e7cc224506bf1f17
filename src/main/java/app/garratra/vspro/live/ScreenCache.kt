/*
 * Serves WebView requests for a fixed set of HTTPS screen pages and assets from an on-disk cache,
 * falling back to bundled assets and then to the network. handle filters with cacheable, then read
 * tries the cached file, whose digest must match its body, and after that the packaged "web/<key>"
 * asset. A hit is returned at once, and non-asset pages are refreshed in the background; a miss is
 * fetched synchronously and stored. Each entry is one AtomicFile named by the path key and holding
 * a digest, a MIME type and the body.
 */
package app.garratra.vspro.live

import android.content.Context
import android.util.AtomicFile
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

class ScreenCache(private val ctx: Context) {
    // Entries are keyed by a hash of the request path; the directory name carries the version code.
    private val dir = File(ctx.filesDir, screenCacheDirectory(BuildConfig.VERSION_CODE)).apply { mkdirs() }
    /**
     * Background refreshes run one at a time on this thread, while stores after a cache miss run
     * on the calling thread.
     */
    private val bg = Executors.newSingleThreadExecutor()

    /**
     * The 64-character hex SHA-256 is cut to its first 40 characters. The query string is not part
     * of the key, so "/map?x=1" and "/map" share an entry.
     */
    private fun key(path: String) = MessageDigest.getInstance("SHA-256")
        .digest(path.toByteArray()).joinToString("") { "%02x".format(it) }.take(40)

    /**
     * The extension is checked only when no type was stored, as for bundled assets. Unknown
     * extensions and "/" fall back to "text/html".
     */
    private fun mime(path: String, stored: String?): String = stored ?: when {
        path.endsWith(".js") || path.endsWith(".mjs") -> "text/javascript"
        path.endsWith(".css") -> "text/css"
        path.endsWith(".svg") -> "image/svg+xml"
        path.endsWith(".png") -> "image/png"
        path.endsWith(".jpg") || path.endsWith(".jpeg") -> "image/jpeg"
        path.endsWith(".webp") -> "image/webp"
        path.endsWith(".woff2") -> "font/woff2"
        path.endsWith(".json") || path.endsWith(".webmanifest") -> "application/json"
        path.endsWith(".wasm") -> "application/wasm"
        else -> "text/html"
    }

    private fun cacheable(r: WebResourceRequest): Boolean =
        cacheableScreen(r.method, r.url.toString())

    private fun pathOf(r: WebResourceRequest): String {
        // A missing or empty path becomes "/", so the bare host and "/" share one key.
        val p = r.url.path ?: "/"
        return p.ifEmpty { "/" }
    }

    private fun read(path: String): Pair<ByteArray, String?>? {
        val k = key(path); val f = File(dir, k)
        if (f.exists()) {
            // A truncated file, an oversized body or a digest mismatch all end as null here, so
            // lookup falls through to the bundled asset.
            val local = runCatching {
                DataInputStream(AtomicFile(f).openRead()).use { d ->
                    val fp = d.readUTF(); val mime = d.readUTF()
                    val body = boundedScreen(d)
                    val actual = MessageDigest.getInstance("SHA-256").digest(body)
                        .joinToString("") { "%02x".format(it) }
                    // Entries whose stored digest does not match the body are ignored.
                    require(fp == actual)
                    // An empty stored type becomes null, so mime() guesses from the path.
                    body to mime.ifEmpty { null }
                }
            }.getOrNull()
            if (local != null) return local
        }
        return try {
            // Bundled assets carry no MIME type, and a missing asset yields null.
            ctx.assets.open("web/$k").use { boundedScreen(it) to null }
        } catch (e: Exception) {
            null
        }
    }

    private fun fetch(url: String, timeoutMs: Int, hops: Int = 1): Pair<ByteArray, String?>? { return try {
        // The check runs again on every hop, so redirect targets must also be allowed screens.
        if (!cacheableScreen("GET", url)) return null
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = timeoutMs
        // The read timeout is three times the connect timeout, for example 4000 ms gives 12000 ms.
        c.readTimeout = timeoutMs * 3
        c.instanceFollowRedirects = false
        c.setRequestProperty("User-Agent", "VSPStreamer")
        try {
            val status = c.responseCode
            // With the default hops of 1, one redirect is followed. A second redirect fails the
            // status check below and returns null.
            if (status in setOf(301, 302, 303, 307, 308) && hops > 0) {
                val target = screenRedirectTarget(url, c.getHeaderField("Location"))
                return target?.let { fetch(it, timeoutMs, hops - 1) }
            }
            // An unknown length (-1) passes this check, and boundedScreen enforces the cap while
            // reading.
            if (status != 200 || c.contentLengthLong > SCREEN_MAX_BYTES) return null
            val cookies = c.headerFields.entries
                .filter { it.key != null && it.key.equals("Set-Cookie", true) }
                .flatMap { it.value }
            // One disallowed Set-Cookie rejects the whole response. No cookies at all passes.
            if (!acceptableScreenCookies(cookies)) return null
            // Parameters are dropped, so "text/css; charset=utf-8" becomes "text/css".
            val mime = c.contentType?.substringBefore(';')
            val body = c.inputStream.use { boundedScreen(it) }
            body to mime
        } finally {
            c.disconnect()
        }
    } catch (e: Exception) {
        null
    } }

    private fun store(path: String, body: ByteArray, mime: String?) {
        val file = AtomicFile(File(dir, key(path)))
        val out = file.startWrite()
        try {
            DataOutputStream(out).apply {
                writeUTF(MessageDigest.getInstance("SHA-256")
                    .digest(body).joinToString("") { "%02x".format(it) })
                writeUTF(mime ?: ""); write(body); flush()
            }
            // The file is written in the same order read() parses it: digest, type, body.
            file.finishWrite(out)
        } catch (exception: Exception) {
            file.failWrite(out)
            // failWrite discards the partial file, and the rethrown error is swallowed by the
            // callers' runCatching.
            throw exception
        }
    }

    private fun respond(path: String, d: Pair<ByteArray, String?>): WebResourceResponse {
        val m = mime(path, d.second)
        // Only text, javascript and json types get a utf-8 encoding. no-cache keeps WebView from
        // reusing the response itself.
        return WebResourceResponse(m, if (m.startsWith("text") || m.contains("javascript") || m.contains("json")) "utf-8" else null, d.first.inputStream()).apply { responseHeaders = mapOf("Cache-Control" to "no-cache") }
    }

    fun handle(r: WebResourceRequest): WebResourceResponse? {
        // Returning null lets WebView load the request normally.
        if (!cacheable(r)) return null
        val p = pathOf(r); val url = r.url.toString()
        val isAsset = p.startsWith("/assets/")
        val cached = read(p)
        if (cached != null) {
            // Pages are served stale and refreshed with a 4000 ms timeout. Cached /assets/ paths
            // are never refreshed here.
            if (!isAsset) bg.execute { runCatching { fetch(url, 4000)?.let { store(p, it.first, it.second) } } }
            return respond(p, cached)
        }
        // Assets get 8000 ms and pages 4000 ms. A failed fetch returns null, so WebView loads the
        // request itself.
        val fetched = fetch(url, if (isAsset) 8000 else 4000) ?: return null
        runCatching { store(p, fetched.first, fetched.second) }
        return respond(p, fetched)
    }
}
