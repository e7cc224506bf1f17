/*
 * Pure rules that ScreenCache uses to decide which requests, redirects, cookies and body sizes are
 * accepted.
 */
package app.garratra.vspro.live

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI

/**
 * This is 33,554,432 bytes, and the same cap applies to downloads and to cached reads.
 */
const val SCREEN_MAX_BYTES = 32 * 1024 * 1024

val SCREEN_COOKIE_ALLOWLIST = setOf("__cf_bm")

/**
 * Only the name=value before the first ';' is checked. For example, "__cf_bm=abc; Path=/" passes
 * and "sid=1" fails. An empty list returns true.
 */
fun acceptableScreenCookies(setCookies: List<String>): Boolean = setCookies.all { header ->
    val pair = header.substringBefore(';').trim()
    val name = pair.substringBefore('=', "")
    val value = pair.substringAfter('=', "")
    name in SCREEN_COOKIE_ALLOWLIST &&
        value.isNotEmpty() &&
        ',' !in value
}

/**
 * Each new version code gets a fresh, empty directory.
 */
fun screenCacheDirectory(versionCode: Int): String = "public-screens-v2-$versionCode"

/**
 * A relative Location is resolved against the source URL. Only the query may change, so "/cam?x=2"
 * from "/cam" is accepted and "/map" is not. Parse errors give null.
 */
fun screenRedirectTarget(from: String, location: String?): String? = runCatching {
    if (location == null) return null
    val origin = URI(from)
    val target = origin.resolve(location.trim())
    require(target.scheme == "https" && target.userInfo == null)
    require(origin.scheme == target.scheme && origin.host == target.host && origin.port == target.port)
    require(origin.path == target.path)
    target.toString()
}.getOrNull()

/**
 * An absent port parses as -1. Any malformed URL gives false.
 */
fun cacheableScreen(method: String, url: String): Boolean = runCatching {
    val uri = URI(url)
    val path = uri.path ?: "/"
    method == "GET" &&
        uri.scheme == "https" &&
        uri.port.let { it == -1 || it == 443 } &&
        uri.userInfo == null &&
        uri.host in setOf("broadcast.example", "www.broadcast.example") &&
        (path in setOf("/", "/cam", "/deck", "/welcome", "/map", "/scores", "/studio", "/virtual") ||
            path.startsWith("/assets/") ||
            Regex("/vsp-camera/(face_landmarker\\.task|vision_wasm(_module)?_internal\\.(js|wasm(\\.gz)?))").matches(path))
}.getOrDefault(false)

/**
 * Reads in 16 KiB chunks and throws IllegalArgumentException once the total would pass the cap, so
 * callers treat oversize bodies as failures.
 */
fun boundedScreen(input: InputStream): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(16 * 1024)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) return output.toByteArray()
        require(output.size().toLong() + read <= SCREEN_MAX_BYTES) { "Screen exceeds download budget" }
        output.write(buffer, 0, read)
    }
}
