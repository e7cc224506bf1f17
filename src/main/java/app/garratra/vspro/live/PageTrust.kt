/*
 * Accepts only https URLs on port 443 or none, without user info, with a listed host; parse errors
 * give false.
 */
package app.garratra.vspro.live

import java.net.URI

// Exact-origin policy for trusted app pages.
fun trustedAppPage(url: String): Boolean = runCatching {
    val u = URI(url)
    u.scheme == "https" && u.port in listOf(-1, 443) && u.userInfo == null && u.host in setOf(
        "broadcast.example", "www.broadcast.example",
        "preview.broadcast.example")
}.getOrDefault(false)
