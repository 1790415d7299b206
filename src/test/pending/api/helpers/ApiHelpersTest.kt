package api.helpers

import androidx.test.core.app.ApplicationProvider
import app.prefs.CryptoUtils
import app.prefs.SessionStore
import app.prefs.SharedSecretDeriver
import app.requests.AppsListRequestImpl
import app.requests.AppsRemoveRequestImpl
import app.news.request.NewsListRequestImpl
import app.news.request.NewsPinnedListRequestImpl
import app.news.request.NewsRequestImpl
import com.goterl.lazycode.lazysodium.LazySodiumAndroid
import com.goterl.lazycode.lazysodium.SodiumAndroid
import favorite.FavoriteCardAddRequestImpl
import favorite.FavoriteCardEditRequestImpl
import favorite.FavoriteCardRemoveRequestImpl
import favorite.FavoriteCardsListRequestImpl
import favorite.FavoriteCardsOrderRequestImpl
import kotlinx.coroutines.runBlocking
import network.ApiInterceptor
import network.ApiUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import app.error.APIException
import app.trip.requests.TripsListRequestImpl
import repository.ApiSessionWorkerImpl
import repository.FavoriteWorkerImpl
import repository.TripsWorkerImpl
import requests.ConfirmRequestImpl
import requests.LoginRequestImpl
import requests.SignupConfirmRequestImpl
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.utils.MigrationHelperImpl
import stubs.server.StubServer

/**
 * The app's helpers against the server stand-in: sign-up, confirm and login through the session
 * worker, re-login and repeat on status 6, a signed list and a signed write.
 */
@RunWith(RobolectricTestRunner::class)
class ApiHelpersTest {
    private lateinit var server: StubServer
    private lateinit var api: ApiService
    private val deriver = SharedSecretDeriver(LazySodiumAndroid(SodiumAndroid()))
    private lateinit var session: SessionHelper

    @Before
    fun setUp() {
        // The JVM's trust store is PKCS#12, which the "SC" provider the app puts first can't open.
        System.setProperty("javax.net.ssl.trustStoreProvider", "SUN")
        server = StubServer().start()
        System.setProperty("api.url", server.url)
        api = Retrofit.Builder()
            .client(OkHttpClient.Builder().addInterceptor(ApiInterceptor()).build())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(ApiUrl.get(ApplicationProvider.getApplicationContext()))
            .build()
            .create(ApiService::class.java)
        SessionStore.region = 55
        SessionStore.userId = 0
        SessionStore.pushNews = false
        CryptoUtils.secretKey = null
        CryptoUtils.cachedValue = null
        val loginHelper = LoginHelperImpl(LoginRequestImpl(api, deriver, MigrationHelperImpl(deriver)))
        session = SessionHelperImpl(loginHelper)
        val worker = ApiSessionWorkerImpl(loginHelper, SignupHelperImpl(ConfirmRequestImpl(api), SignupConfirmRequestImpl(api, deriver)))
        runBlocking {
            worker.login("a@example.org")
            worker.changePassword(server.signupCode("a@example.org")!!)
        }
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun expiredTokenLogsInAgainAndRepeats() = runBlocking {
        val apps = AppHelperImpl(session, AppsListRequestImpl(api), AppsRemoveRequestImpl(api))
        val token = CryptoUtils.cachedValue
        assertNotNull(token)
        server.expireSessions()
        val reply = apps.getAppsList()
        assertEquals(0, reply.status)
        assertEquals(1, reply.data!!.apps.size)
        assertNotEquals(token, CryptoUtils.cachedValue)
    }

    @Test
    fun newsListIsSignedForAUser() = runBlocking {
        val news = NewsHelperImpl(session, NewsListRequestImpl(api), NewsPinnedListRequestImpl(api), NewsRequestImpl(api))
        val list = news.getNewsList(0, 2)
        assertEquals(listOf(3, 2), list.data!!.newsList.map { it.id })
        assertEquals("New fares", news.getNews(2).data!!.news.title)
    }

    @Test
    fun favouritesAreWrittenSigned() = runBlocking {
        val favorites = FavoriteWorkerImpl(
            FavoriteCardsHelperImpl(
                session, FavoriteCardsListRequestImpl(api), FavoriteCardsOrderRequestImpl(api),
                FavoriteCardAddRequestImpl(api), FavoriteCardEditRequestImpl(api), FavoriteCardRemoveRequestImpl(api)
            )
        )
        favorites.addFavoriteCard("1234567890", 2, "Mine")
        assertEquals(1, assertThrows(APIException::class.java) { runBlocking { favorites.addFavoriteCard("1234567890", 2, "Mine") } }.statusCode)
        assertEquals("Mine", favorites.getFavoriteCards().single().name)
        favorites.removeFavoriteCard("1234567890")
        assertEquals(listOf<Any>(), favorites.getFavoriteCards())
    }

    @Test
    fun tripsAreDecryptedOneByOne() = runBlocking {
        val trips = TripsWorkerImpl(TripsHelperImpl(session, TripsListRequestImpl(api)))
        assertEquals(3500, trips.getTrips("1234567890").single().amount)
    }
}
