/*
 * Runs the app's Retrofit ApiService through ApiInterceptor against a fresh StubServer for each
 * test. signUp registers an e-mail with a new X25519 key pair. login derives the session key from
 * the server's public key and stores key and token in CryptoUtils, where AesCipher and
 * getSignature read them. The tests then decrypt session-encrypted replies and check the status
 * each signed call gets.
 */
package app.prefs

import com.goterl.lazycode.lazysodium.LazySodiumAndroid
import com.goterl.lazycode.lazysodium.SodiumAndroid
import com.google.gson.Gson
import java.security.Security
import java.util.Base64
import kotlinx.coroutines.runBlocking
import network.ApiInterceptor
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.spongycastle.jce.provider.BouncyCastleProvider
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.app.AppFeatures
import ru.cyvezo.transport.api.models.session.LoginRequestBody
import ru.cyvezo.transport.api.models.session.SignupConfirmRequestBody
import ru.cyvezo.transport.api.models.session.SignupRequestBody
import signing.getSignature
import stubs.server.StubServer

/**
 * The session protocol against the server stand-in: X25519 key agreement, the session-encrypted
 * features, and signed requests (a wrong signature is refused with 8).
 */
class SessionProtocolTest {
    private lateinit var server: StubServer
    private lateinit var api: ApiService
    private val deriver = SharedSecretDeriver(LazySodiumAndroid(SodiumAndroid()))

    @Before
    fun setUp() {
        Security.addProvider(BouncyCastleProvider())
        server = StubServer().start()
        api = Retrofit.Builder()
            .client(OkHttpClient.Builder().addInterceptor(ApiInterceptor()).build())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(server.url)
            .build()
            .create(ApiService::class.java)
        // CryptoUtils is global, so clearing the key and token keeps one test's session out of the
        // next.
        CryptoUtils.secretKey = null
        CryptoUtils.cachedValue = null
    }

    @After
    fun tearDown() = server.stop()

    private fun login(secretKey: ByteArray, id: Int) = runBlocking {
        val reply = api.login(55, LoginRequestBody(id, "1.0", "v", "m", 1, "15", 1, null, "ru", "", 0, null, 1)).body()!!
        assertEquals(0, reply.status)
        // The server's public key arrives as Base64. Hashed with the client's secret key, it gives
        // the session key that getSignature and AesCipher then use.
        val key = deriver.deriveSharedSecretHash(Base64.getDecoder().decode(reply.key), secretKey)
        CryptoUtils.secretKey = key
        CryptoUtils.cachedValue = reply.token
        reply
    }

    private fun signUp(): Pair<ByteArray, Int> = runBlocking {
        // The public half goes to the server in the confirmation, and the secret half is kept for
        // login.
        val pair = deriver.sodium.cryptoBoxKeypair()
        assertEquals(0, api.signUp(55, SignupRequestBody("a@example.org", "ru", "")).body()!!.status)
        val confirm = SignupConfirmRequestBody(
            "a@example.org", server.signupCode("a@example.org")!!, Base64.getEncoder().encodeToString(pair.publicKey.asBytes),
            "1.0", "v", "m", 1, "15", "ru", 1
        )
        val reply = api.confirmSignUp(55, confirm).body()!!
        assertEquals(0, reply.status)
        pair.secretKey.asBytes to reply.id!!
    }

    @Test
    fun loginAgreesOnSessionKeyAndSignedCallsNeedIt() = runBlocking {
        val (secretKey, id) = signUp()
        val reply = login(secretKey, id)
        // features decrypt under the derived key only if both sides agree on it
        val features = String(CryptoUtils.AesCipher.decrypt(Base64.getDecoder().decode(reply.features)))
        assertEquals(1, Gson().fromJson(features, AppFeatures::class.java).news)

        // The signature is over 55, the same value passed as the call's first argument, and status
        // 0 shows it was accepted.
        val list = api.listApps(55, CryptoUtils.cachedValue!!, getSignature("55")).body()!!
        assertEquals(0, list.status)
        assertNotNull(String(CryptoUtils.AesCipher.decrypt(Base64.getDecoder().decode(list.list))))

        // Signing 56 instead gives status 8, and after the server expires sessions even a correct
        // signature gives 6.
        assertEquals(8, api.listApps(55, CryptoUtils.cachedValue!!, getSignature("56")).body()!!.status)
        server.expireSessions()
        assertEquals(6, api.listApps(55, CryptoUtils.cachedValue!!, getSignature("55")).body()!!.status)
    }

    @Test
    fun wrongSignupCodeIsRefused() = runBlocking {
        api.signUp(55, SignupRequestBody("b@example.org", "ru", ""))
        // Picks a code that differs from the one issued, whatever that code is.
        val wrong = if (server.signupCode("b@example.org") == "000000") "111111" else "000000"
        val body = SignupConfirmRequestBody("b@example.org", wrong, Base64.getEncoder().encodeToString(ByteArray(32)), "1.0", "v", "m", 1, "15", "ru", 1)
        assertEquals(4, api.confirmSignUp(55, body).body()!!.status)
    }
}
