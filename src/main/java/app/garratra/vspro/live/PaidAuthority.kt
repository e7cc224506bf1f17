/*
 * Verifies Ed25519-signed access permits and answers which sections, features and live
 * destinations they grant. install checks and parses a permit and may re-anchor an internal clock
 * that never runs backwards; allows, allowsFeature and allowsLive compare the installed permit
 * against that clock. For trial permits, sections and live targets granted before expiry are
 * remembered and keep passing after expiry until finishLive or retainTrials drops them.
 * TrialDeviceKey reads the public key of the trial identity.
 */
package app.garratra.vspro.live

import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Locale
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

/** Public key of the trial identity, or "" while it is not set up yet. */
internal object TrialDeviceKey : () -> String {
    /**
     * Reading trialIdentity before it is assigned throws, which is handled like a missing
     * identity.
     */
    override fun invoke(): String {
        val identity = try {
            DashboardActivity.trialIdentity
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
        return identity?.publicKey() ?: ""
    }
}

class PaidAuthority(
    private val wallClock: () -> Long = { System.currentTimeMillis() },
    private val monotonicClock: () -> Long = { SystemClock.elapsedRealtime() },
    private val trialDeviceKey: () -> String = { "" }
) {
    // Hex-encoded Ed25519 public key that every permit signature is verified against.
    private val publicKey = "ae6fd3cd85e85e524678c9cabfcf63cf303c4c488f2b7959e6b734c57855e147"
    private var permit: JSONObject? = null
    // Issuer time minus local wall time at install; e.g. issuedAt 5000 with wallClock 3000 gives
    // 2000.
    private var offset = 0L
    // anchorWall plus monotonic time elapsed since anchorMono gives a time that holds even if the
    // wall clock is set back.
    private var anchorWall = wallClock()
    private var anchorMono = monotonicClock()
    private var high = anchorWall
    // Trial sections granted before expiry; they keep passing after expiry.
    private val activeSections = mutableSetOf<String>()
    // url|platform keys of trial live targets granted before expiry.
    private val activeLive = mutableSetOf<String>()
    // Never moves backwards: takes the highest of the last value, the offset wall clock and the monotonic-anchored time.
    private fun now(): Long = maxOf(high, (wallClock() + offset), (anchorWall + (monotonicClock() - anchorMono))).also { high = it }
    // Two hex digits per byte; a non-hex digit throws NumberFormatException, which install
    // catches.
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    private fun trial() = permit?.optString("purpose") == "vsp-product-trial"
    // Strict parse of an ISO timestamp with milliseconds and zone; any failure gives 0.
    private fun isoMillis(raw: String): Long = try { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US).let { it.isLenient = false; it.parse(raw)?.time ?: 0L } } catch (e: Throwable) { 0L }

    fun install(raw: JSONObject?): Boolean {
        val previous = permit
        // Cleared first, so every false return or exception leaves no permit and no trial grants.
        permit = null
        activeSections.clear()
        activeLive.clear()
        return try {
            if (raw == null) return false
            val payload = raw.getString("payload")
            val signature = raw.getString("signature")
            // The signature must be exactly 128 lowercase hex characters, which hex turns into 64
            // bytes.
            if (payload.length > 100_000 || !Regex("^[a-f0-9]{128}$").matches(signature)) return false
            val bytes = payload.toByteArray(Charsets.UTF_8)
            val verifier = Ed25519Signer()
            verifier.init(false, Ed25519PublicKeyParameters(hex(publicKey), 0))
            verifier.update(bytes, 0, bytes.size)
            if (!verifier.verifySignature(hex(signature))) return false
            val body = JSONObject(payload)
            val issued = body.getLong("issuedAt")
            val expires = body.getLong("expiresAt")
            // Never earlier than issuedAt: with now 1000 and issued 5000, effective is 5000.
            val effective = maxOf(now(), issued)
            val purpose = body.getString("purpose")
            // The lifetime must be exactly 14,400,000 ms (4 hours), and effective must still be
            // before expiresAt.
            if (body.getInt("version") != 1 || (purpose != "vsp-offline-access" && purpose != "vsp-product-trial") ||
                !body.getBoolean("approved") || body.getString("environment") != "live" || expires != issued + 14_400_000 ||
                effective >= expires
            ) return false
            if (purpose == "vsp-product-trial") {
                val product = body.optString("productKey")
                // A trial must name a product, carry a revision of at least 1 and name the key
                // from trialDeviceKey.
                if (product.isEmpty() || body.optString("devicePublicKey") != trialDeviceKey() || body.optInt("trialRevision") < 1) return false
                val trialEnds = body.optString("trialEndsAt")
                // An unparsable end gives 0 and fails here.
                if (isoMillis(trialEnds) <= effective) return false
            }
            // A still-valid previous permit that expires later is kept: previous expiring 20000,
            // new expiring 15000, effective 10000 keeps the previous one, with its grant sets
            // already cleared.
            if (previous != null && effective < previous.optLong("expiresAt") &&
                previous.optLong("expiresAt") > expires
            ) { permit = previous; return true }
            // Only a permit at least as new as the previous one re-anchors the clock.
            if (previous == null || issued >= previous.optLong("issuedAt")) {
                offset = issued - wallClock()
                anchorWall = effective
                anchorMono = monotonicClock()
                high = effective
            }
            permit = body
            true
        } catch (e: Throwable) { false }
    }

    fun allows(section: String): Boolean {
        val body = permit ?: return false
        val access = body.optJSONObject("access") ?: return false
        // mobile is also granted when access.streamer is exactly true; otherwise the section must
        // be listed in access.sections.
        val granted = (section == "mobile" && access.opt("streamer") == true) ||
            (access.optJSONArray("sections")?.let { entries -> (0 until entries.length()).any { entries.optString(it) == section } } ?: false)
        // After expiry only a trial's sections recorded earlier pass.
        if (now() < body.optLong("expiresAt")) {
            if (trial() && granted) activeSections.add(section)
            return granted
        }
        return trial() && activeSections.contains(section)
    }
    fun allowsFeature(feature: String): Boolean {
        val body = permit ?: return false
        // After expiry, features remain only for a trial with a recorded section; the flag must be
        // boolean true.
        if (now() >= body.optLong("expiresAt") && (!trial() || activeSections.isEmpty())) return false
        val features = body.optJSONObject("access")?.optJSONObject("streamerFeatures") ?: return false
        return features.opt(feature) == true
    }
    fun allowsLive(url: String, platform: String): Boolean {
        if (!allows("mobile") || !allowsFeature("streaming")) return false
        val srt = url.startsWith("srt://", ignoreCase = true)
        if (!srt && !Regex("^rtmps?://", RegexOption.IGNORE_CASE).containsMatchIn(url)) return false
        if (!allowsFeature(if (srt) "srt" else "rtmp")) return false
        val key = "$url|$platform"
        // After a trial expires, only a url|platform pair granted earlier may continue.
        if (trial() && now() >= (permit?.optLong("expiresAt") ?: 0L) && !activeLive.contains(key)) return false
        // Generic rtmp or srt must match the URL scheme, named services need their own feature,
        // and others are refused.
        val granted = when (platform) {
            "rtmp", "srt" -> (platform == "srt") == srt
            "youtube", "tiktok", "facebook", "instagram", "twitter" -> allowsFeature(platform)
            else -> false
        }
        if (granted && trial()) activeLive.add(key)
        return granted
    }
    fun retainTrials(active: JSONObject?): Boolean {
        val body = permit ?: return false
        if (!trial() || active == null) return false
        val product = body.optString("productKey")
        // active maps product keys to revisions; a missing product or different revision drops the
        // trial, and true reports that change.
        if (!active.has(product) || active.optInt(product, -1) != body.optInt("trialRevision")) {
            permit = null
            activeSections.clear()
            activeLive.clear()
            return true
        }
        return false
    }
    // Also drops the recorded mobile section, so after trial expiry allows("mobile") and
    // allowsLive then fail.
    fun finishLive(url: String, platform: String) { activeLive.remove("$url|$platform"); activeSections.remove("mobile") }
}
