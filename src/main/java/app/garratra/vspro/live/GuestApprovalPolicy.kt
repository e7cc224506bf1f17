/*
 * Accepts non-blank keys of up to 160 characters; anything else becomes null.
 */
package app.garratra.vspro.live

fun guestApprovalKey(value: String?): String? = value?.takeIf { it.isNotBlank() && it.length <= 160 }
