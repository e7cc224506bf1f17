// Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks: the host's part, installed by
// the start command and the tests, never by the app. Keys are EC key pairs held in memory.
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for Android's keystore") {
    private val pairs = ConcurrentHashMap<String, KeyPair>()

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?) = Store(pairs)
        })
        // Only EC pairs are made; Android's keystore also generates RSA keys.
        putService(object : Service(this, "KeyPairGenerator", "EC", Generator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?) = Generator(pairs)
        })
    }

    /** A certificate that only carries its public key. */
    private class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * Any key passes, unlike a real keystore certificate, whose signature check can fail.
         */
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String) = Unit
        override fun toString() = "KeyCertificate(${key.algorithm})"
        override fun getPublicKey() = key
    }

    class Store(private val keys: MutableMap<String, KeyPair>) : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.let { KeyCertificate(it.public) }
        /**
         * The current time on each call, where Android returns the entry's creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            val pub = chain?.firstOrNull()?.publicKey ?: throw java.security.KeyStoreException("A certificate is needed")
            keys[alias] = KeyPair(pub, key as PrivateKey)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw java.security.KeyStoreException("Encoded keys are not supported")
        /**
         * Android's keystore accepts trusted certificate entries; here they throw.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw java.security.KeyStoreException("Certificate entries are not supported")
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            keys.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
            val pair = keys[alias] ?: return null
            return KeyStore.PrivateKeyEntry(pair.private, arrayOf(KeyCertificate(pair.public)))
        }
    }

    class Generator(private val keys: MutableMap<String, KeyPair>) : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var curve: AlgorithmParameterSpec = ECGenParameterSpec("secp256r1")

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw java.security.InvalidParameterException("A KeyGenParameterSpec is needed")

        /**
         * Only alias and curve are read; purposes, digests and user-authentication rules, which
         * Android enforces, are ignored.
         */
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("A KeyGenParameterSpec is needed")
            alias = spec.keystoreAlias
            spec.algorithmParameterSpec?.let { curve = it }
        }

        override fun generateKeyPair(): KeyPair {
            val name = alias ?: throw IllegalStateException("Not initialized")
            val software = Security.getProviders("KeyPairGenerator.EC").first { it !is AndroidKeyStoreProvider }
            // A software key whose private part can be exported, unlike Android's keystore keys.
            val pair = KeyPairGenerator.getInstance("EC", software).apply { initialize(curve) }.generateKeyPair()
            keys[name] = pair
            return pair
        }
    }

    companion object {
        /** Puts a fresh provider in place (the sandbox's classes may differ from an earlier one's). */
        @JvmStatic fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}
