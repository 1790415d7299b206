package stubs.server

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in for Android's "AndroidKeyStore" JCA provider (the system's keystore daemon, absent under Robolectric):
 * a KeyStore of entries held in memory by alias, an AES KeyGenerator and an RSA KeyPairGenerator that store what
 * they make under the KeyGenParameterSpec's alias. Keys are plain JDK keys, so the app's ciphers take them.
 * [install] registers it (tests call it before the app touches the keystore).
 */
class StubAndroidKeyStore : java.security.Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore stand-in") {
    init {
        putService(service("KeyStore", "AndroidKeyStore") { Store() })
        putService(service("KeyGenerator", "AES") { AesGenerator() })
        putService(service("KeyPairGenerator", "RSA") { RsaGenerator() })
    }

    private fun service(type: String, algorithm: String, make: () -> Any) =
        object : Service(this, type, algorithm, make().javaClass.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = make()
        }

    companion object {
        val entries: MutableMap<String, KeyStore.Entry> = Collections.synchronizedMap(LinkedHashMap())

        /** Registers the provider (again) with an empty store. */
        fun install() {
            entries.clear()
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(StubAndroidKeyStore())
        }
    }

    /** The keystore's certificate of a generated pair: only its public key is read. */
    class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?) {}
        override fun verify(key: PublicKey?, sigProvider: String?) {}
        override fun toString() = "certificate of $key"
        override fun getPublicKey(): PublicKey = key
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? = entries[alias]
        override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) { entries[alias] = entry }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val e = entries[alias]) {
            is KeyStore.SecretKeyEntry -> e.secretKey
            is KeyStore.PrivateKeyEntry -> e.privateKey
            else -> null
        }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = (entries[alias] as? KeyStore.PrivateKeyEntry)?.certificateChain
        override fun engineGetCertificate(alias: String): Certificate? = engineGetCertificateChain(alias)?.firstOrNull()
        override fun engineGetCreationDate(alias: String): Date? = if (alias in entries) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = if (key is SecretKey) KeyStore.SecretKeyEntry(key)
                             else KeyStore.PrivateKeyEntry(key as java.security.PrivateKey, chain!!.map { it }.toTypedArray())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) { entries[alias] = KeyStore.TrustedCertificateEntry(cert) }
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries[alias].let { it is KeyStore.SecretKeyEntry || it is KeyStore.PrivateKeyEntry }
        override fun engineIsCertificateEntry(alias: String) = entries[alias] is KeyStore.TrustedCertificateEntry
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is required")
        override fun engineGenerateKey(): SecretKey {
            val s = spec!!
            val bytes = ByteArray((if (s.keySize > 0) s.keySize else 256) / 8).also { SecureRandom().nextBytes(it) }
            return SecretKeySpec(bytes, "AES").also { entries[s.keystoreAlias] = KeyStore.SecretKeyEntry(it) }
        }
    }

    class RsaGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is required")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun generateKeyPair(): KeyPair {
            val s = spec!!
            val pair = java.security.KeyPairGenerator.getInstance("RSA", "SunRsaSign")
                .apply { initialize(if (s.keySize > 0) s.keySize else 2048) }.generateKeyPair()
            entries[s.keystoreAlias] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(PublicKeyCertificate(pair.public)))
            return pair
        }
    }
}
