/*
 * Accepts a pick only from an unchanged, trusted page with a content URI.
 */
package app.garratra.vspro.live

fun pickerResultAllowed(source: String, current: String, scheme: String?): Boolean =
    source == current && trustedAppPage(source) && scheme == "content"
