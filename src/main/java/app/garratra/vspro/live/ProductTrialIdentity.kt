/*
 * Builds a device-bound identity for trial activation and signs server challenges with it. An EC
 * P-256 key pair lives in the Android keystore under a fixed alias. withKey creates the key on
 * first use; on keystore errors it deletes and regenerates the key once, retries, and records this
 * in keyRegenerated. sign validates the challenge and builds a payload that embeds identity()
 * (public key, hashed ANDROID_ID, device and app details). It serializes that payload with sorted
 * keys and returns the string together with a base64url ECDSA signature over it.
 */
package app.garratra.vspro.live

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.ProviderException
import java.security.Signature
import java.security.spec.ECGenParameterSpec

class ProductTrialIdentity(private val context: Context) {
    private val alias = "vsp-product-trial-v1"
    /**
     * Becomes true after any regeneration and is never reset here, so callers can tell that the
     * public key may differ from one sent earlier.
     */
    @Volatile var keyRegenerated = false
        private set

    private fun store() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    private fun digest(value: String) = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    /**
     * Uses the URL-safe alphabet with no padding or line breaks, so the text can sit inside JSON
     * or a URL unchanged.
     */
    private fun b64(value: ByteArray) = Base64.encodeToString(value, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    private fun generateKey() {
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
            initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256).build()
            )
        }.generateKeyPair()
    }

    private fun ensureKey() { if (!store().containsAlias(alias)) generateKey() }

    private fun regenerateKey() {
        // A failed delete is ignored so that generation is still attempted.
        runCatching { store().deleteEntry(alias) }
        generateKey()
        keyRegenerated = true
        Log.w("VSPTrial", "key regenerated")
    }

    // Runs the block with a usable key; a broken or missing key is replaced once and the block retried.
    private fun <T> withKey(block: () -> T): T = try {
        ensureKey()
        block()
    } catch (_: GeneralSecurityException) {
        // Only one retry is made: an exception from this second block() call is not caught and
        // reaches the caller.
        regenerateKey()
        block()
    } catch (_: IOException) {
        regenerateKey()
        block()
    } catch (_: NullPointerException) {
        regenerateKey()
        block()
    } catch (_: ClassCastException) {
        regenerateKey()
        block()
    } catch (_: ProviderException) {
        regenerateKey()
        block()
    }

    fun publicKey(): String = withKey { b64(store().getCertificate(alias).publicKey.encoded) }
    /**
     * A null, empty or blank value falls back, and longer text is cut after trimming; for example
     * clip("  ", "Android", 80) gives "Android".
     */
    private fun clip(value: String?, fallback: String, max: Int) = (value?.trim().orEmpty().ifEmpty { fallback }).take(max)
    private fun deviceDigest(): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        // A missing ID, or one shorter than four characters, is rejected. Only its SHA-256 digest
        // with a fixed prefix goes into identity().
        if (androidId.length < 4) throw IllegalStateException("Stable device identity is unavailable")
        return digest("vsp-product-trial-android-v1:$androidId")
    }

    fun identity(): JSONObject {
        val publicKey = publicKey()
        val deviceHash = deviceDigest()
        return JSONObject()
            .put("version", 1)
            .put("algorithm", "p256-spki")
            .put("publicKey", publicKey)
            .put("deviceHash", deviceHash)
            .put("os", "Android")
            .put("name", clip(Build.MODEL, "Android", 80))
            .put("osVersion", clip(Build.VERSION.RELEASE, "Android", 80))
            .put("appVersion", clip(context.packageManager.getPackageInfo(context.packageName, 0).versionName, "unknown", 40))
    }

    // Deterministic JSON serialization with sorted object keys, used as the signed payload.
    private fun canonical(value: Any?): String = when (value) {
        // Kotlin null and JSONObject.NULL both print as null. Object keys are sorted at every
        // depth and array order is kept, so {"b":1,"a":[2]} becomes {"a":[2],"b":1}.
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") {
            "${JSONObject.quote(it)}:${canonical(value.get(it))}"
        }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
        is String -> JSONObject.quote(value)
        is Number, is Boolean -> value.toString()
        else -> JSONObject.quote(value.toString())
    }

    fun sign(challenge: JSONObject): JSONObject {
        if (challenge.optString("action") != "activate") throw IllegalArgumentException("Invalid trial proof")
        val nonce = challenge.optString("nonce")
        // The nonce must be 20 to 160 characters inclusive; a missing nonce reads as empty and
        // fails.
        if (nonce.length !in 20..160) throw IllegalArgumentException("Invalid trial nonce")
        val issuedAt = challenge.optLong("issuedAt", 0)
        if (issuedAt <= 0) throw IllegalArgumentException("Invalid trial challenge")
        val accountId = challenge.optString("accountId")
        val licenceId = challenge.optString("licenceId")
        // Checks only for 36 hex digits or hyphens, not where the hyphens sit.
        val uuidPattern = Regex("^[0-9a-fA-F-]{36}$")
        if (!uuidPattern.matches(accountId) || !uuidPattern.matches(licenceId)) throw IllegalArgumentException("Invalid trial account")
        // The payload is built inside withKey, so after a regeneration identity() is rebuilt and
        // carries the new public key.
        return withKey {
            val payload = JSONObject()
                .put("purpose", "vsp-product-trial-android-v1")
                .put("action", "activate")
                .put("nonce", nonce)
                .put("issuedAt", issuedAt)
                .put("accountId", accountId.lowercase())
                .put("licenceId", licenceId.lowercase())
                .put("device", identity())
            val canonical = canonical(payload)
            val signature = Signature.getInstance("SHA256withECDSA").run {
                // If the entry is missing or of another type, the cast throws NullPointerException
                // or ClassCastException, and withKey turns that into a regeneration.
                initSign((store().getEntry(alias, null) as KeyStore.PrivateKeyEntry).privateKey)
                update(canonical.toByteArray(Charsets.UTF_8))
                b64(sign())
            }
            // The canonical string itself is returned, so a verifier can check the exact bytes
            // that were signed.
            JSONObject().put("payload", canonical).put("signature", signature)
        }
    }
}
