/*
 * Builds and caches the app's object graph with Dagger's DoubleCheck and SingleCheck providers,
 * covering the HTTP stack, per-endpoint request objects, API helpers, repositories and workers,
 * and the Room database. Each field wraps a SwitchingProvider that carries an integer id.
 * SwitchingProvider.get picks the constructor for that id and pulls each argument from other
 * fields of the same component, so resolving one object resolves its whole dependency chain. The
 * network chain runs from OkHttpClient (9) to Retrofit (8) to ApiService (7), which every endpoint
 * request object takes, while SessionHelper (4) is built from LoginHelper (5) and LoginRequest (6)
 * and passed to most helpers. inject(App) installs a WorkManager factory map for two background
 * workers, and the widget hooks hand out the shared VirtualCipurseCardWorker.
 */
package ru.cyvezo.transport

import android.content.Context
import dagger.internal.Preconditions
import androidx.room.Room
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.gson.GsonBuilder
import com.goterl.lazycode.lazysodium.LazySodiumAndroid
import com.goterl.lazycode.lazysodium.SodiumAndroid
import dagger.internal.DoubleCheck
import dagger.internal.MapBuilder
import dagger.internal.SingleCheck
import java.util.Collections
import java.util.concurrent.TimeUnit
import javax.inject.Provider
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.cache.AppDatabase
import ru.cyvezo.transport.utils.MigrationHelperImpl
import ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorker
import ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorkerImpl
import ru.cyvezo.transport.widget.CardShortcutWidget
import ru.cyvezo.transport.widget.CardWidget
import ru.cyvezo.transport.workmanager.VirtualCardBackgroundUpdateWorkManager
import ru.cyvezo.transport.workmanager.VirtualCardStatusWorkManager
import api.helpers.SessionHelper
import api.helpers.LoginHelper
import api.helpers.LoginHelperImpl
import api.helpers.SessionHelperImpl
import api.helpers.SignupHelper
import api.helpers.SignupHelperImpl
import api.helpers.TripsHelper
import api.helpers.TripsHelperImpl
import api.helpers.InfoHelper
import api.helpers.InfoHelperImpl
import api.helpers.RegionsHelper
import api.helpers.RegionsHelperImpl
import api.helpers.MapHelper
import api.helpers.MapHelperImpl
import api.helpers.NewsHelper
import api.helpers.NewsHelperImpl
import api.helpers.OperationHelper
import api.helpers.OperationsHelperImpl
import api.helpers.PaymethodsHelper
import api.helpers.PaymethodsHelperImpl
import api.helpers.ProfileHelper
import api.helpers.ProfileHelperImpl
import api.helpers.CardHelper
import api.helpers.CardHelperImpl
import api.helpers.FavoriteCardsHelper
import api.helpers.FavoriteCardsHelperImpl
import api.helpers.FeedbackHelper
import api.helpers.FeedbackHelperImpl
import api.helpers.FaqHelper
import api.helpers.FaqHelperImpl
import api.helpers.ServicesHelper
import api.helpers.ServicesHelperImpl
import api.helpers.AppHelper
import api.helpers.AppHelperImpl
import api.helpers.BannerHelper
import api.helpers.BannersHelperImpl
import app.prefs.SharedSecretDeriver
import app.prefs.MigrationHelper
import app.trip.requests.TripsListRequest
import app.trip.requests.TripsListRequestImpl
import app.requests.AppsListRequest
import app.requests.AppsListRequestImpl
import app.requests.AppsRemoveRequest
import app.requests.AppsRemoveRequestImpl
import faq.FaqListRequest
import faq.FaqListRequestImpl
import faq.FaqRequest
import faq.FaqRequestImpl
import favorite.FavoriteCardAddRequest
import favorite.FavoriteCardAddRequestImpl
import favorite.FavoriteCardEditRequest
import favorite.FavoriteCardEditRequestImpl
import favorite.FavoriteCardRemoveRequest
import favorite.FavoriteCardRemoveRequestImpl
import favorite.FavoriteCardsListRequest
import favorite.FavoriteCardsListRequestImpl
import favorite.FavoriteCardsOrderRequest
import favorite.FavoriteCardsOrderRequestImpl
import app.feedback.FeedbackRequest
import app.feedback.FeedbackRequestImpl
import app.feedback.FeedbackSubjectsListRequest
import app.feedback.FeedbackSubjectsListRequestImpl
import info.AboutRequest
import info.AboutRequestImpl
import info.ContactsRequest
import info.ContactsRequestImpl
import info.OfferRequest
import info.OfferRequestImpl
import info.RegulationsRequest
import info.RegulationsRequestImpl
import app.news.request.NewsListRequest
import app.news.request.NewsListRequestImpl
import app.news.request.NewsPinnedListRequest
import app.news.request.NewsPinnedListRequestImpl
import app.news.request.NewsRequest
import app.news.request.NewsRequestImpl
import transport.api.operation.OperationRequest
import transport.api.operation.OperationRequestExecutor
import transport.api.operation.OperationsListRequest
import transport.api.operation.OperationsListRequestExecutor
import app.paymethods.PaymethodRemoveRequest
import app.paymethods.PaymethodRemoveRequestImpl
import app.paymethods.PaymethodsListRequest
import app.paymethods.PaymethodsListRequestImpl
import requests.LoginRequest
import requests.LoginRequestImpl
import requests.SignupConfirmRequest
import requests.SignupConfirmRequestImpl
import requests.ConfirmRequest
import requests.ConfirmRequestImpl
import card.request.CardColorRequest
import card.request.CardColorRequestImpl
import card.request.CardDataRequest
import card.request.CardDataRequestImpl
import card.request.CardFieldRequest
import card.request.CardIssueRequest
import card.request.CardIssueRequestImpl
import card.request.CardKeysRequest
import card.request.CardKeysRequestImpl
import card.request.CardListRequest
import card.request.CardListRequestImpl
import card.request.CardOptionsRequest
import card.request.CardOptionsRequestImpl
import card.request.CardProfileListRequest
import card.request.CardProfileListRequestImpl
import card.request.CardProfileRequest
import card.request.CardProfileRequestImpl
import card.request.CardParamsRequest
import card.request.CardPurchaseRequestImpl
import card.request.CardStateRequest
import card.request.CardStateRequestImpl
import card.request.CardStatusRequest
import card.request.CardStatusRequestImpl
import card.request.CardSyncRequest
import card.request.CardSyncRequestImpl
import card.request.CardRequestImpl
import repository.NewsWorker
import repository.NewsWorkerImpl
import repository.OperationsWorker
import repository.OperationsWorkerImpl
import repository.PaymethodsWorker
import repository.WorkerMarker
import repository.PaymethodsWorkerImpl
import repository.WorkerMarkerImpl
import repository.CardReader
import repository.ProfileWorkerImpl
import repository.ServicesWorker
import repository.ServicesWorkerImpl
import repository.CipurseWorker
import repository.CipurseChannelImpl
import repository.ApiCaller
import repository.SyncDBWorkerImpl
import repository.TripWorker
import repository.TripsWorkerImpl
import repository.MifareWorker
import repository.MifareWorkerImpl
import repository.FavoriteWorkerImpl
import repository.FavoriteWorker
import repository.MifareWorker2
import repository.FaqWorker
import repository.FaqWorkerImpl
import repository.AppsWorker
import repository.AppsWorkerImpl
import repository.BannerRepository
import repository.InfoWorkerImpl
import repository.FeedbackWorkerImpl
import repository.ApiSessionWorkerImpl
import repository.MapsWorkerImpl
import repository.BannersWorkerImpl
import repository.MapRepository
import repository.CardRepository
import repository.CardWorkerImpl
import repository.ProfileInfoSource
import repository.SessionApi
import maps.MapRequest
import maps.MapRequestImpl
import maps.MapsListRequest
import maps.MapsListRequestImpl
import banners.BannerRequest
import banners.BannerRequestImpl
import banners.BannersListRequest
import banners.BannersListRequestImpl
import regions.RegionsListRequest
import regions.RegionsListRequestImpl
import services.ServicesListRequest
import services.ServicesListRequestImpl
import app.profile.request.FieldRequest
import app.profile.request.ProfileFieldRequestImpl
import app.profile.request.FieldUpdateRequest
import app.profile.request.ProfileUpdateRequestImpl
import network.ApiInterceptor
import network.ApiUrl
import modules.ContextModule
import androidx.hilt.work.WorkerFactoryModule_ProvideFactoryFactory
import androidx.hilt.work.WorkerAssistedFactory

/**
 * Root container holding one provider per bound type and overriding the injection hooks of
 * ActivityBase. contextModule supplies the Android Context used to create the database and to
 * compute the API base URL.
 */
class AppComponentImpl(val contextModule: ContextModule) : ActivityBase() {
    /**
     * Self-reference passed to every SwitchingProvider and to the StorageModule and ApiModule
     * builders, so they all read providers from this single instance.
     */
    val component: AppComponentImpl = this
    /**
     * Fields are declared in an order unrelated to their ids. This is harmless because DoubleCheck
     * only stores the SwitchingProvider and nothing calls get() during construction. A get()
     * placed inside one of these initializers could read a field that is still null. After the
     * first get(), DoubleCheck returns the same instance on every later call, from any thread.
     */
    val okHttpClientProvider: Provider<okhttp3.OkHttpClient> =
        DoubleCheck.provider(SwitchingProvider<okhttp3.OkHttpClient>(this, 9))
    val retrofitProvider: Provider<retrofit2.Retrofit> =
        DoubleCheck.provider(SwitchingProvider<retrofit2.Retrofit>(this, 8))
    /**
     * ApiService comes from Retrofit.create in branch 7 and is shared by every endpoint request
     * object, so they all use one Gson converter, one base URL and, on the normal path, one OkHttp
     * client.
     */
    val apiServiceProvider: Provider<ApiService> =
        DoubleCheck.provider(SwitchingProvider<ApiService>(this, 7))
    /**
     * One LazySodiumAndroid instance (branch 11) backs SharedSecretDeriver.
     */
    val lazySodiumProvider: Provider<LazySodiumAndroid> =
        DoubleCheck.provider(SwitchingProvider<LazySodiumAndroid>(this, 11))
    /**
     * SharedSecretDeriver is a single instance shared by LoginRequestImpl (6), MigrationHelperImpl
     * (12) and SignupConfirmRequestImpl (20).
     */
    val cryptoHelperProvider: Provider<SharedSecretDeriver> =
        DoubleCheck.provider(SwitchingProvider<SharedSecretDeriver>(this, 10))
    /**
     * The MigrationHelper binding is built by MigrationHelperImpl over SharedSecretDeriver and, in
     * the code shown, is consumed only by LoginRequestImpl in branch 6.
     */
    val secureStoreProvider: Provider<MigrationHelper> =
        DoubleCheck.provider(SwitchingProvider<MigrationHelper>(this, 12))
    val authRepositoryProvider: Provider<LoginRequest> =
        DoubleCheck.provider(SwitchingProvider<LoginRequest>(this, 6))
    val sessionStoreProvider: Provider<LoginHelper> =
        DoubleCheck.provider(SwitchingProvider<LoginHelper>(this, 5))
    /**
     * Yields the SessionHelper from branch 4. It is the first argument of most helpers and is also
     * set on both background workers, so one instance is shared by all of them.
     */
    val apiClientProvider: Provider<SessionHelper> =
        DoubleCheck.provider(SwitchingProvider<SessionHelper>(this, 4))
    val cardRepositoryProvider: Provider<OfferRequest> =
        DoubleCheck.provider(SwitchingProvider<OfferRequest>(this, 13))
    val cardSyncProvider: Provider<RegulationsRequest> =
        DoubleCheck.provider(SwitchingProvider<RegulationsRequest>(this, 14))
    val cardBalanceProvider: Provider<ContactsRequest> =
        DoubleCheck.provider(SwitchingProvider<ContactsRequest>(this, 15))
    val cardHistoryProvider: Provider<AboutRequest> =
        DoubleCheck.provider(SwitchingProvider<AboutRequest>(this, 16))
    val httpRepositoryProvider: Provider<InfoHelper> =
        DoubleCheck.provider(SwitchingProvider<InfoHelper>(this, 3))
    /**
     * ProfileInfoSource is served by InfoWorkerImpl (branch 2) over the InfoHelper of branch 3; it
     * is the first argument of WorkerRegistry.
     */
    val userDataProvider: Provider<ProfileInfoSource> =
        DoubleCheck.provider(SwitchingProvider<ProfileInfoSource>(this, 2))
    val tokenProvider: Provider<ConfirmRequest> =
        DoubleCheck.provider(SwitchingProvider<ConfirmRequest>(this, 19))
    val tokenStoreProvider: Provider<SignupConfirmRequest> =
        DoubleCheck.provider(SwitchingProvider<SignupConfirmRequest>(this, 20))
    val syncRepositoryProvider: Provider<SignupHelper> =
        DoubleCheck.provider(SwitchingProvider<SignupHelper>(this, 18))
    val cipherProvider: Provider<SessionApi> =
        DoubleCheck.provider(SwitchingProvider<SessionApi>(this, 17))
    val notificationRepositoryProvider: Provider<RegionsListRequest> =
        DoubleCheck.provider(SwitchingProvider<RegionsListRequest>(this, 23))
    val cardStoreProvider: Provider<RegionsHelper> =
        DoubleCheck.provider(SwitchingProvider<RegionsHelper>(this, 22))
    val bannerStoreProvider: Provider<MapsListRequest> =
        DoubleCheck.provider(SwitchingProvider<MapsListRequest>(this, 25))
    val bannerApiProvider: Provider<MapRequest> =
        DoubleCheck.provider(SwitchingProvider<MapRequest>(this, 26))
    val profileRepositoryProvider: Provider<MapHelper> =
        DoubleCheck.provider(SwitchingProvider<MapHelper>(this, 24))
    /**
     * This is the only provider that builds AppDatabase. Every branch that needs a DAO (21, 28,
     * 33, 61, 73, 89) gets it here, so they all share one Room instance.
     */
    val appDatabaseProvider: Provider<AppDatabase> =
        DoubleCheck.provider(SwitchingProvider<AppDatabase>(this, 27))
    val mapRepositoryProvider: Provider<MapRepository> =
        DoubleCheck.provider(SwitchingProvider<MapRepository>(this, 21))
    val virtualCardApiProvider: Provider<NewsListRequest> =
        DoubleCheck.provider(SwitchingProvider<NewsListRequest>(this, 30))
    val virtualCardStoreProvider: Provider<NewsPinnedListRequest> =
        DoubleCheck.provider(SwitchingProvider<NewsPinnedListRequest>(this, 31))
    val virtualCardRepositoryProvider: Provider<NewsRequest> =
        DoubleCheck.provider(SwitchingProvider<NewsRequest>(this, 32))
    val newsRepositoryProvider: Provider<NewsHelper> =
        DoubleCheck.provider(SwitchingProvider<NewsHelper>(this, 29))
    /**
     * Holds the NewsWorker from branch 28, which pairs NewsHelper with the Room news DAO.
     */
    val userSessionProvider: Provider<NewsWorker> =
        DoubleCheck.provider(SwitchingProvider<NewsWorker>(this, 28))
    val faqStoreProvider: Provider<FaqListRequest> =
        DoubleCheck.provider(SwitchingProvider<FaqListRequest>(this, 35))
    val faqApiProvider: Provider<FaqRequest> =
        DoubleCheck.provider(SwitchingProvider<FaqRequest>(this, 36))
    val faqRepositoryProvider: Provider<FaqHelper> =
        DoubleCheck.provider(SwitchingProvider<FaqHelper>(this, 34))
    val settingsRepositoryProvider: Provider<FaqWorker> =
        DoubleCheck.provider(SwitchingProvider<FaqWorker>(this, 33))
    /**
     * Generic type arguments are erased at runtime. The String and Int variants of FieldRequest
     * and FieldUpdateRequest stay distinct singletons only because each has its own field and id
     * (39 to 42).
     */
    val stringPrefsApiProvider: Provider<FieldRequest<String>> =
        DoubleCheck.provider(SwitchingProvider<FieldRequest<String>>(this, 39))
    val intPrefsApiProvider: Provider<FieldRequest<Int>> =
        DoubleCheck.provider(SwitchingProvider<FieldRequest<Int>>(this, 40))
    val stringPrefsStoreProvider: Provider<FieldUpdateRequest<String>> =
        DoubleCheck.provider(SwitchingProvider<FieldUpdateRequest<String>>(this, 41))
    val intPrefsStoreProvider: Provider<FieldUpdateRequest<Int>> =
        DoubleCheck.provider(SwitchingProvider<FieldUpdateRequest<Int>>(this, 42))
    val paymentRepositoryProvider: Provider<ProfileHelper> =
        DoubleCheck.provider(SwitchingProvider<ProfileHelper>(this, 38))
    /**
     * The CardReader binding resolves to ProfileWorkerImpl over the ProfileHelper of branch 38.
     */
    val workerDependenciesProvider: Provider<CardReader> =
        DoubleCheck.provider(SwitchingProvider<CardReader>(this, 37))
    val cardKeysRequestProvider: Provider<CardKeysRequest> =
        DoubleCheck.provider(SwitchingProvider<CardKeysRequest>(this, 45))
    val cardStateRequestProvider: Provider<CardStateRequest> =
        DoubleCheck.provider(SwitchingProvider<CardStateRequest>(this, 46))
    val cardOptionsRequestProvider: Provider<CardOptionsRequest> =
        DoubleCheck.provider(SwitchingProvider<CardOptionsRequest>(this, 47))
    val cardParamsRequestProvider: Provider<CardParamsRequest> =
        DoubleCheck.provider(SwitchingProvider<CardParamsRequest>(this, 48))
    val cardSyncRequestProvider: Provider<CardSyncRequest> =
        DoubleCheck.provider(SwitchingProvider<CardSyncRequest>(this, 49))
    val cardIssueRequestProvider: Provider<CardIssueRequest> =
        DoubleCheck.provider(SwitchingProvider<CardIssueRequest>(this, 50))
    val cardStatusRequestProvider: Provider<CardStatusRequest> =
        DoubleCheck.provider(SwitchingProvider<CardStatusRequest>(this, 51))
    val cardListRequestProvider: Provider<CardListRequest> =
        DoubleCheck.provider(SwitchingProvider<CardListRequest>(this, 52))
    val cardDataRequestProvider: Provider<CardDataRequest> =
        DoubleCheck.provider(SwitchingProvider<CardDataRequest>(this, 53))
    val transportApiProvider: Provider<CardFieldRequest> =
        DoubleCheck.provider(SwitchingProvider<CardFieldRequest>(this, 54))
    val cardColorRequestProvider: Provider<CardColorRequest> =
        DoubleCheck.provider(SwitchingProvider<CardColorRequest>(this, 55))
    val cardProfileRequestProvider: Provider<CardProfileRequest> =
        DoubleCheck.provider(SwitchingProvider<CardProfileRequest>(this, 56))
    val cardProfileListRequestProvider: Provider<CardProfileListRequest> =
        DoubleCheck.provider(SwitchingProvider<CardProfileListRequest>(this, 57))
    val cardHelperProvider: Provider<CardHelper> =
        DoubleCheck.provider(SwitchingProvider<CardHelper>(this, 44))
    val mifareWorkerProvider: Provider<MifareWorker> =
        DoubleCheck.provider(SwitchingProvider<MifareWorker>(this, 58))
    val cipurseChannelProvider: Provider<CipurseWorker> =
        DoubleCheck.provider(SwitchingProvider<CipurseWorker>(this, 59))
    val workerMarkerProvider: Provider<WorkerMarker> =
        DoubleCheck.provider(SwitchingProvider<WorkerMarker>(this, 60))
    /**
     * This single VirtualCipurseCardWorker is injected into both widgets and passed to
     * CardWorkerImpl and WorkerRegistry. State kept in it is therefore seen by all of them.
     */
    val virtualCipurseCardWorkerProvider: Provider<VirtualCipurseCardWorker> =
        DoubleCheck.provider(SwitchingProvider<VirtualCipurseCardWorker>(this, 61))
    /**
     * The CardRepository binding resolves to CardWorkerImpl (branch 43), which in turn needs
     * CardHelper and branches 58 to 61.
     */
    val cardsRepositoryProvider: Provider<CardRepository> =
        DoubleCheck.provider(SwitchingProvider<CardRepository>(this, 43))
    val operationRequestProvider: Provider<OperationRequest> =
        DoubleCheck.provider(SwitchingProvider<OperationRequest>(this, 64))
    val operationsListRequestProvider: Provider<OperationsListRequest> =
        DoubleCheck.provider(SwitchingProvider<OperationsListRequest>(this, 65))
    val operationHelperProvider: Provider<OperationHelper> =
        DoubleCheck.provider(SwitchingProvider<OperationHelper>(this, 63))
    val operationsWorkerProvider: Provider<OperationsWorker> =
        DoubleCheck.provider(SwitchingProvider<OperationsWorker>(this, 62))
    val favoriteCardsListRequestProvider: Provider<FavoriteCardsListRequest> =
        DoubleCheck.provider(SwitchingProvider<FavoriteCardsListRequest>(this, 68))
    val favoriteCardsOrderRequestProvider: Provider<FavoriteCardsOrderRequest> =
        DoubleCheck.provider(SwitchingProvider<FavoriteCardsOrderRequest>(this, 69))
    val favoriteCardAddRequestProvider: Provider<FavoriteCardAddRequest> =
        DoubleCheck.provider(SwitchingProvider<FavoriteCardAddRequest>(this, 70))
    val favoriteCardEditRequestProvider: Provider<FavoriteCardEditRequest> =
        DoubleCheck.provider(SwitchingProvider<FavoriteCardEditRequest>(this, 71))
    val favoriteCardRemoveRequestProvider: Provider<FavoriteCardRemoveRequest> =
        DoubleCheck.provider(SwitchingProvider<FavoriteCardRemoveRequest>(this, 72))
    val favoriteCardsHelperProvider: Provider<FavoriteCardsHelper> =
        DoubleCheck.provider(SwitchingProvider<FavoriteCardsHelper>(this, 67))
    val favoriteWorkerProvider: Provider<FavoriteWorker> =
        DoubleCheck.provider(SwitchingProvider<FavoriteWorker>(this, 66))
    /**
     * The ApiCaller binding is served by SyncDBWorkerImpl over the Room sync DAO (branch 73); it
     * takes no network dependency.
     */
    val apiCallerProvider: Provider<ApiCaller> =
        DoubleCheck.provider(SwitchingProvider<ApiCaller>(this, 73))
    val paymethodsListRequestProvider: Provider<PaymethodsListRequest> =
        DoubleCheck.provider(SwitchingProvider<PaymethodsListRequest>(this, 76))
    val paymethodRemoveRequestProvider: Provider<PaymethodRemoveRequest> =
        DoubleCheck.provider(SwitchingProvider<PaymethodRemoveRequest>(this, 77))
    val paymethodsHelperProvider: Provider<PaymethodsHelper> =
        DoubleCheck.provider(SwitchingProvider<PaymethodsHelper>(this, 75))
    val paymethodsWorkerProvider: Provider<PaymethodsWorker> =
        DoubleCheck.provider(SwitchingProvider<PaymethodsWorker>(this, 74))
    val appsListRequestProvider: Provider<AppsListRequest> =
        DoubleCheck.provider(SwitchingProvider<AppsListRequest>(this, 80))
    val appsRemoveRequestProvider: Provider<AppsRemoveRequest> =
        DoubleCheck.provider(SwitchingProvider<AppsRemoveRequest>(this, 81))
    val appHelperProvider: Provider<AppHelper> = DoubleCheck.provider(SwitchingProvider<AppHelper>(this, 79))
    val appsWorkerProvider: Provider<AppsWorker> =
        DoubleCheck.provider(SwitchingProvider<AppsWorker>(this, 78))
    val feedbackRequestProvider: Provider<FeedbackRequest> =
        DoubleCheck.provider(SwitchingProvider<FeedbackRequest>(this, 84))
    val feedbackSubjectsListRequestProvider: Provider<FeedbackSubjectsListRequest> =
        DoubleCheck.provider(SwitchingProvider<FeedbackSubjectsListRequest>(this, 85))
    val feedbackHelperProvider: Provider<FeedbackHelper> =
        DoubleCheck.provider(SwitchingProvider<FeedbackHelper>(this, 83))
    val mifareWorker2Provider: Provider<MifareWorker2> =
        DoubleCheck.provider(SwitchingProvider<MifareWorker2>(this, 82))
    val servicesListRequestProvider: Provider<ServicesListRequest> =
        DoubleCheck.provider(SwitchingProvider<ServicesListRequest>(this, 88))
    val servicesHelperProvider: Provider<ServicesHelper> =
        DoubleCheck.provider(SwitchingProvider<ServicesHelper>(this, 87))
    val servicesWorkerProvider: Provider<ServicesWorker> =
        DoubleCheck.provider(SwitchingProvider<ServicesWorker>(this, 86))
    val bannersListRequestProvider: Provider<BannersListRequest> =
        DoubleCheck.provider(SwitchingProvider<BannersListRequest>(this, 91))
    val bannerRequestProvider: Provider<BannerRequest> =
        DoubleCheck.provider(SwitchingProvider<BannerRequest>(this, 92))
    val bannersHelperProvider: Provider<BannerHelper> =
        DoubleCheck.provider(SwitchingProvider<BannerHelper>(this, 90))
    val bannerRepositoryProvider: Provider<BannerRepository> =
        DoubleCheck.provider(SwitchingProvider<BannerRepository>(this, 89))
    val tripsListRequestProvider: Provider<TripsListRequest> =
        DoubleCheck.provider(SwitchingProvider<TripsListRequest>(this, 95))
    val tripsHelperProvider: Provider<TripsHelper> =
        DoubleCheck.provider(SwitchingProvider<TripsHelper>(this, 94))
    val tripWorkerProvider: Provider<TripWorker> =
        DoubleCheck.provider(SwitchingProvider<TripWorker>(this, 93))
    /**
     * Resolves to the WorkerRegistry built in branch 1. Both background worker factories read it
     * when they create a worker.
     */
    val workerDependencyProvider: Provider<WorkerProvider> =
        DoubleCheck.provider(SwitchingProvider<WorkerProvider>(this, 1))
    /**
     * SingleCheck caches the first result but, unlike DoubleCheck, may run the factory more than
     * once under a race. This is acceptable here because the WorkerAssistedFactory objects hold no state
     * of their own.
     */
    val statusWorkerFactoryProvider: Provider<WorkerAssistedFactory<out ListenableWorker>> =
        SingleCheck.provider(SwitchingProvider<WorkerAssistedFactory<out ListenableWorker>>(this, 0))
    /**
     * Branch 96 creates VirtualCardStatusWorkManager, whereas statusWorkerFactoryProvider (branch
     * 0) creates VirtualCardBackgroundUpdateWorkManager.
     */
    val backgroundWorkerFactoryProvider: Provider<WorkerAssistedFactory<out ListenableWorker>> =
        SingleCheck.provider(SwitchingProvider<WorkerAssistedFactory<out ListenableWorker>>(this, 96))

    /**
     * Returns a new StorageModule wrapping this component on every call; nothing is cached here.
     */
    override fun retainedComponentBuilder(): StorageModule = StorageModule(component)

    /**
     * Builds the class-name to WorkerAssistedFactory map consumed by HiltWorkerFactory and installs
     * it on the App. This must run before WorkManager asks the app for a worker factory.
     */
    override fun inject(app: App) {
        // The expected size of 2 matches the two puts below. MapBuilder.build returns an
        // unmodifiable map, so any new worker entry must be added before build.
        val mapBuilder = MapBuilder.newMapBuilder<String, Provider<WorkerAssistedFactory<out ListenableWorker>>>(2)
        // The local name differs from the field, but statusWorkerFactoryProvider's branch 0 builds
        // VirtualCardBackgroundUpdateWorkManager, so the key below matches the worker it creates.
        val backgroundFactory: Provider<WorkerAssistedFactory<out ListenableWorker>> = statusWorkerFactoryProvider
        val entries = mapBuilder
        // Keys are fully qualified class names, and the factory looks up the class name
        // WorkManager passes for the requested worker. If a worker class is renamed or moved
        // without updating its string here, that worker has no entry in the map.
        entries.put(
            "ru.cyvezo.transport.workmanager.VirtualCardBackgroundUpdateWorkManager",
            backgroundFactory
        )
        // Pairs the status worker's class name with branch 96, the provider that actually creates
        // VirtualCardStatusWorkManager.
        entries.put(
            "ru.cyvezo.transport.workmanager.VirtualCardStatusWorkManager",
            backgroundWorkerFactoryProvider
        )
        val map = entries.build()
        // provideFactory wraps the map in the worker factory. The map's providers run only when a
        // worker is created, so this method builds no workers or repositories itself.
        app.workerFactory = WorkerFactoryModule_ProvideFactoryFactory.provideFactory(map)
    }

    /**
     * Returns an empty immutable set; adding to it throws, so callers must treat it as read-only.
     */
    override fun getDisableFragmentGetContextFix(): Set<Boolean> = Collections.emptySet()

    /**
     * Property injection: the widget's cardWorker becomes the shared VirtualCipurseCardWorker. The
     * first call anywhere creates that worker and, through branch 61, the Room database object.
     */
    override fun inject(widget: CardShortcutWidget) {
        widget.cardWorker = virtualCipurseCardWorkerProvider.get()
    }

    /**
     * The same instance the shortcut widget receives, so both widget types share one
     * VirtualCipurseCardWorker.
     */
    override fun inject(widget: CardWidget) {
        widget.cardWorker = virtualCipurseCardWorkerProvider.get()
    }

    /**
     * Returns a new ApiModule for this component on every call.
     */
    override fun serviceComponentBuilder(): ApiModule = ApiModule(component)

    /**
     * One class serves every binding, with id selecting which branch of get runs. The id must
     * match the type argument the field declares, because each branch ends in an unchecked cast to
     * T. A mismatch compiles and only fails later, with a ClassCastException, where the caller
     * uses the value as T.
     */
    class SwitchingProvider<T>(val component: AppComponentImpl, val id: Int) :
        Provider<T> {
        // Called through DoubleCheck or SingleCheck, so each DoubleCheck-wrapped branch normally
        // completes once. Dependencies are read through other providers, so the order of branches
        // in this when has no effect. Example: tripWorkerProvider.get() runs 93, which asks for
        // 94. Branch 94 asks for 4, which on first use pulls 5, 6, 7, 8, 9, 10, 11 and 12, and for
        // 95, which reuses the ApiService already cached by 7.
        override fun get(): T = when (id) {
            // Endpoint request objects like this take only ApiService; the helper branches combine
            // them with SessionHelper.
            95 -> TripsListRequestImpl(component.apiServiceProvider.get()) as T
            94 -> TripsHelperImpl(component.apiClientProvider.get(), component.tripsListRequestProvider.get()) as T
            93 -> TripsWorkerImpl(component.tripsHelperProvider.get()) as T
            92 -> BannerRequestImpl(component.apiServiceProvider.get()) as T
            91 -> BannersListRequestImpl(component.apiServiceProvider.get()) as T
            90 -> BannersHelperImpl(
                component.apiClientProvider.get(),
                component.bannersListRequestProvider.get(),
                component.bannerRequestProvider.get()
            ) as T
            // Combines the remote BannerHelper with the Room bannerDao. Branches 21, 28 and 33
            // follow the same helper-plus-DAO pattern.
            89 -> {
                val bannersHelper = component.bannersHelperProvider.get()
                val dao = component.appDatabaseProvider.get().bannerDao()
                // checkNotNullFromProvides throws NullPointerException if the DAO accessor
                // returned null, so BannersWorkerImpl is never built with a null DAO.
                Preconditions.checkNotNullFromProvides(dao)
                BannersWorkerImpl(bannersHelper, dao) as T
            }
            88 -> ServicesListRequestImpl(component.apiServiceProvider.get()) as T
            87 -> ServicesHelperImpl(
                component.apiClientProvider.get(),
                component.servicesListRequestProvider.get()
            ) as T
            86 -> ServicesWorkerImpl(component.servicesHelperProvider.get()) as T
            85 -> FeedbackSubjectsListRequestImpl(component.apiServiceProvider.get()) as T
            84 -> FeedbackRequestImpl(component.apiServiceProvider.get()) as T
            83 -> FeedbackHelperImpl(
                component.apiClientProvider.get(),
                component.feedbackRequestProvider.get(),
                component.feedbackSubjectsListRequestProvider.get()
            ) as T
            // FeedbackWorkerImpl serves the MifareWorker2 binding (field mifareWorker2Provider, id
            // 82) over the FeedbackHelper from branch 83.
            82 -> FeedbackWorkerImpl(component.feedbackHelperProvider.get()) as T
            81 -> AppsRemoveRequestImpl(component.apiServiceProvider.get()) as T
            80 -> AppsListRequestImpl(component.apiServiceProvider.get()) as T
            79 -> AppHelperImpl(
                component.apiClientProvider.get(),
                component.appsListRequestProvider.get(),
                component.appsRemoveRequestProvider.get()
            ) as T
            78 -> AppsWorkerImpl(component.appHelperProvider.get()) as T
            77 -> PaymethodRemoveRequestImpl(component.apiServiceProvider.get()) as T
            76 -> PaymethodsListRequestImpl(component.apiServiceProvider.get()) as T
            75 -> PaymethodsHelperImpl(
                component.apiClientProvider.get(),
                component.paymethodsListRequestProvider.get(),
                component.paymethodRemoveRequestProvider.get()
            ) as T
            74 -> PaymethodsWorkerImpl(component.paymethodsHelperProvider.get()) as T
            // ApiCaller needs only the sync DAO, so resolving it creates the database object but
            // no network objects.
            73 -> {
                val dao = component.appDatabaseProvider.get().syncDao()
                Preconditions.checkNotNullFromProvides(dao)
                SyncDBWorkerImpl(dao) as T
            }
            72 -> FavoriteCardRemoveRequestImpl(component.apiServiceProvider.get()) as T
            71 -> FavoriteCardEditRequestImpl(component.apiServiceProvider.get()) as T
            70 -> FavoriteCardAddRequestImpl(component.apiServiceProvider.get()) as T
            69 -> FavoriteCardsOrderRequestImpl(component.apiServiceProvider.get()) as T
            68 -> FavoriteCardsListRequestImpl(component.apiServiceProvider.get()) as T
            // Takes SessionHelper followed by the list, order, add, edit and remove requests (68
            // to 72), each a separate singleton; arguments are positional.
            67 -> FavoriteCardsHelperImpl(
                component.apiClientProvider.get(),
                component.favoriteCardsListRequestProvider.get(),
                component.favoriteCardsOrderRequestProvider.get(),
                component.favoriteCardAddRequestProvider.get(),
                component.favoriteCardEditRequestProvider.get(),
                component.favoriteCardRemoveRequestProvider.get()
            ) as T
            66 -> FavoriteWorkerImpl(component.favoriteCardsHelperProvider.get()) as T
            65 -> OperationsListRequestExecutor(component.apiServiceProvider.get()) as T
            64 -> OperationRequestExecutor(component.apiServiceProvider.get()) as T
            63 -> OperationsHelperImpl(
                component.apiClientProvider.get(),
                component.operationRequestProvider.get(),
                component.operationsListRequestProvider.get()
            ) as T
            62 -> OperationsWorkerImpl(component.operationHelperProvider.get()) as T
            // The instance is created first and its DAO is set afterwards, so the DAO field is
            // unset until this apply block finishes.
            61 -> VirtualCipurseCardWorkerImpl().apply {
                // The DAO lookup runs inside apply, after VirtualCipurseCardWorkerImpl() returns.
                // If checkNotNullFromProvides throws, the partly set-up instance is dropped and
                // DoubleCheck caches nothing, so the next get() tries again.
                val dao = component.appDatabaseProvider.get().cardProfileDao()
                Preconditions.checkNotNullFromProvides(dao)
                this.cardProfileDao = dao
            } as T
            // Branches 58 to 60 take no dependencies but are still DoubleCheck-wrapped, so
            // CardWorkerImpl always receives the same instances.
            60 -> WorkerMarkerImpl() as T
            59 -> CipurseChannelImpl() as T
            58 -> MifareWorkerImpl() as T
            57 -> CardProfileListRequestImpl(component.apiServiceProvider.get()) as T
            56 -> CardProfileRequestImpl(component.apiServiceProvider.get()) as T
            55 -> CardColorRequestImpl(component.apiServiceProvider.get()) as T
            54 -> CardDataRequestImpl(component.apiServiceProvider.get()) as T
            53 -> CardRequestImpl(component.apiServiceProvider.get()) as T
            52 -> CardListRequestImpl(component.apiServiceProvider.get()) as T
            51 -> CardStatusRequestImpl(component.apiServiceProvider.get()) as T
            50 -> CardIssueRequestImpl(component.apiServiceProvider.get()) as T
            49 -> CardSyncRequestImpl(component.apiServiceProvider.get()) as T
            48 -> CardPurchaseRequestImpl(component.apiServiceProvider.get()) as T
            47 -> CardOptionsRequestImpl(component.apiServiceProvider.get()) as T
            46 -> CardStateRequestImpl(component.apiServiceProvider.get()) as T
            45 -> CardKeysRequestImpl(component.apiServiceProvider.get()) as T
            // Takes SessionHelper plus thirteen card request objects in a fixed positional order.
            // Adding a request means adding a field, a new id, a branch here and the argument in
            // the position the constructor expects.
            44 -> CardHelperImpl(
                component.apiClientProvider.get(),
                component.cardKeysRequestProvider.get(),
                component.cardStateRequestProvider.get(),
                component.cardOptionsRequestProvider.get(),
                component.cardParamsRequestProvider.get(),
                component.cardSyncRequestProvider.get(),
                component.cardIssueRequestProvider.get(),
                component.cardStatusRequestProvider.get(),
                component.cardListRequestProvider.get(),
                component.cardDataRequestProvider.get(),
                component.transportApiProvider.get(),
                component.cardColorRequestProvider.get(),
                component.cardProfileRequestProvider.get(),
                component.cardProfileListRequestProvider.get()
            ) as T
            // Combines the remote CardHelper with MifareWorker, CipurseWorker, WorkerMarker and
            // the shared VirtualCipurseCardWorker. Resolving it therefore also creates the Room
            // database object through branch 61.
            43 -> CardWorkerImpl(
                component.cardHelperProvider.get(),
                component.mifareWorkerProvider.get(),
                component.cipurseChannelProvider.get(),
                component.workerMarkerProvider.get(),
                component.virtualCipurseCardWorkerProvider.get()
            ) as T
            // Receives the String and Int field readers (39, 40) and then the updaters (41, 42),
            // in that order.
            38 -> ProfileHelperImpl(
                component.apiClientProvider.get(),
                component.stringPrefsApiProvider.get(),
                component.intPrefsApiProvider.get(),
                component.stringPrefsStoreProvider.get(),
                component.intPrefsStoreProvider.get()
            ) as T
            // Branches 39 to 42 create separate instances of two generic classes, differing only
            // in type argument; each is cached under its own id.
            42 -> ProfileUpdateRequestImpl<Int>(component.apiServiceProvider.get()) as T
            41 -> ProfileUpdateRequestImpl<String>(component.apiServiceProvider.get()) as T
            40 -> ProfileFieldRequestImpl<Int>(component.apiServiceProvider.get()) as T
            39 -> ProfileFieldRequestImpl<String>(component.apiServiceProvider.get()) as T
            // ProfileWorkerImpl wraps the ProfileHelper of branch 38 (field
            // paymentRepositoryProvider) and is what the CardReader binding returns.
            37 -> ProfileWorkerImpl(component.paymentRepositoryProvider.get()) as T
            36 -> FaqRequestImpl(component.apiServiceProvider.get()) as T
            35 -> FaqListRequestImpl(component.apiServiceProvider.get()) as T
            34 -> FaqHelperImpl(
                component.apiClientProvider.get(),
                component.faqStoreProvider.get(),
                component.faqApiProvider.get()
            ) as T
            // Same helper-plus-DAO shape as branch 89, here with FaqHelper and faqDao.
            33 -> {
                val faqHelper = component.faqRepositoryProvider.get()
                val dao = component.appDatabaseProvider.get().faqDao()
                Preconditions.checkNotNullFromProvides(dao)
                FaqWorkerImpl(faqHelper, dao) as T
            }
            32 -> NewsRequestImpl(component.apiServiceProvider.get()) as T
            31 -> NewsPinnedListRequestImpl(component.apiServiceProvider.get()) as T
            30 -> NewsListRequestImpl(component.apiServiceProvider.get()) as T
            // NewsHelperImpl gets SessionHelper and then the list, pinned-list and single-item
            // news requests from branches 30, 31 and 32.
            29 -> NewsHelperImpl(
                component.apiClientProvider.get(),
                component.virtualCardApiProvider.get(),
                component.virtualCardStoreProvider.get(),
                component.virtualCardRepositoryProvider.get()
            ) as T
            28 -> {
                val newsHelper = component.newsRepositoryProvider.get()
                val dao = component.appDatabaseProvider.get().newsDao()
                Preconditions.checkNotNullFromProvides(dao)
                NewsWorkerImpl(newsHelper, dao) as T
            }
            // Creates the single Room database named app_db from the context held by
            // contextModule. checkNotNullFromProvides stops a null context from reaching
            // Room.databaseBuilder.
            27 -> {
                val context = component.contextModule.context
                Preconditions.checkNotNullFromProvides(context)
                // If the schema version changes and no migration is registered,
                // fallbackToDestructiveMigration makes Room drop and recreate the tables. Cached
                // news, FAQ, map, banner, sync and card-profile data is then lost instead of the
                // database failing to open.
                Room.databaseBuilder(
                    context,
                    AppDatabase::class.java,
                    "app_db"
                ).fallbackToDestructiveMigration().build() as T
            }
            26 -> MapRequestImpl(component.apiServiceProvider.get()) as T
            25 -> MapsListRequestImpl(component.apiServiceProvider.get()) as T
            24 -> MapHelperImpl(
                component.apiClientProvider.get(),
                component.bannerStoreProvider.get(),
                component.bannerApiProvider.get()
            ) as T
            // Unlike most helpers, RegionsHelperImpl takes no SessionHelper; its only input is the
            // regions list request from branch 23.
            22 -> RegionsHelperImpl(component.notificationRepositoryProvider.get()) as T
            23 -> RegionsListRequestImpl(component.apiServiceProvider.get()) as T
            // MapsWorkerImpl takes the regions helper, the map helper and mapDao. The fields
            // cardStoreProvider and profileRepositoryProvider hold RegionsHelper and MapHelper
            // respectively.
            21 -> {
                val regionsHelper = component.cardStoreProvider.get()
                val mapHelper = component.profileRepositoryProvider.get()
                val dao = component.appDatabaseProvider.get().mapDao()
                Preconditions.checkNotNullFromProvides(dao)
                MapsWorkerImpl(regionsHelper, mapHelper, dao) as T
            }
            // ApiSessionWorkerImpl combines LoginHelper (branch 5) with SignupHelper (branch 18)
            // and backs the SessionApi binding.
            17 -> ApiSessionWorkerImpl(component.sessionStoreProvider.get(), component.syncRepositoryProvider.get()) as T
            // SignupHelperImpl takes the confirm request (19) and the signup confirm request (20)
            // in that order.
            18 -> SignupHelperImpl(component.tokenProvider.get(), component.tokenStoreProvider.get()) as T
            19 -> ConfirmRequestImpl(component.apiServiceProvider.get()) as T
            20 -> SignupConfirmRequestImpl(
                component.apiServiceProvider.get(),
                component.cryptoHelperProvider.get()
            ) as T
            13 -> OfferRequestImpl(component.apiServiceProvider.get()) as T
            // Passes 17 positional dependencies to WorkerRegistry, so the first get() of this
            // branch creates most of the graph, including the network stack and the database
            // object.
            1 -> WorkerRegistry(
                component.userDataProvider.get(),
                component.cipherProvider.get(),
                component.mapRepositoryProvider.get(),
                component.userSessionProvider.get(),
                component.settingsRepositoryProvider.get(),
                component.workerDependenciesProvider.get(),
                component.cardsRepositoryProvider.get(),
                component.operationsWorkerProvider.get(),
                component.favoriteWorkerProvider.get(),
                component.apiCallerProvider.get(),
                component.paymethodsWorkerProvider.get(),
                component.appsWorkerProvider.get(),
                component.mifareWorker2Provider.get(),
                component.servicesWorkerProvider.get(),
                component.bannerRepositoryProvider.get(),
                component.tripWorkerProvider.get(),
                component.virtualCipurseCardWorkerProvider.get()
            ) as T
            // MigrationHelperImpl shares the SharedSecretDeriver instance from branch 10.
            12 -> MigrationHelperImpl(component.cryptoHelperProvider.get()) as T
            // LazySodiumAndroid wraps a new SodiumAndroid libsodium binding. As a DoubleCheck
            // singleton, the binding is created once per component.
            11 -> LazySodiumAndroid(SodiumAndroid()) as T
            // SharedSecretDeriver depends on the LazySodiumAndroid from branch 11.
            10 -> SharedSecretDeriver(component.lazySodiumProvider.get()) as T
            9 -> {
                // ApiInterceptor is constructed outside the try, so an error from its construction
                // propagates out of get() rather than reaching the fallback client.
                val interceptor = ApiInterceptor()
                // Falls back to a default client if the configured one fails to initialize
                val client = try {
                    // All three timeouts are 15000 ms, that is 15 seconds each for connecting,
                    // writing the request and reading the response. The interceptor is added to
                    // this client and runs on every call made through ApiService.
                    OkHttpClient.Builder()
                        .connectTimeout(15000L, TimeUnit.MILLISECONDS)
                        .writeTimeout(15000L, TimeUnit.MILLISECONDS)
                        .readTimeout(15000L, TimeUnit.MILLISECONDS)
                        .addInterceptor(interceptor)
                        .build()
                } catch (e: ExceptionInInitializerError) {
                    // The fallback client has no ApiInterceptor and uses OkHttp's default
                    // timeouts. Only ExceptionInInitializerError leads here; other exceptions
                    // propagate.
                    OkHttpClient.Builder().build()
                }
                client as T
            }
            8 -> {
                // Requesting the client first means building Retrofit always builds the
                // OkHttpClient singleton of branch 9, even when the catch path below leaves it
                // unused.
                val client = component.okHttpClientProvider.get()
                // A Gson instance with default settings, shared by both Retrofit paths.
                val build = GsonBuilder().create()
                // Retries without the injected client if building fails
                val retrofit = try {
                    val builder = Retrofit.Builder()
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create(build))
                    // The base URL is computed from the Android context by ApiUrl. Retrofit's
                    // baseUrl rejects a URL whose path does not end in a slash.
                    builder.baseUrl(ApiUrl.get(component.contextModule.context))
                    builder.build()
                } catch (e: Exception) {
                    // Without a client call, Retrofit creates its own OkHttpClient, so this path
                    // does not use the configured timeouts or ApiInterceptor.
                    val builder = Retrofit.Builder()
                        .addConverterFactory(GsonConverterFactory.create(build))
                    builder.baseUrl(ApiUrl.get(component.contextModule.context))
                    builder.build()
                }
                retrofit as T
            }
            // LoginRequestImpl takes ApiService, the SharedSecretDeriver and the MigrationHelper
            // of branch 12, resolved in that order.
            6 -> run {
                val apiService = component.apiServiceProvider.get()
                val derivedKeyHolder = component.cryptoHelperProvider.get()
                LoginRequestImpl(apiService, derivedKeyHolder, component.secureStoreProvider.get())
            } as T
            // Retrofit.create returns a proxy implementing ApiService; apiServiceProvider caches
            // it, so the proxy is created once.
            7 -> {
                val retrofit = component.retrofitProvider.get()
                val service = retrofit.create(ApiService::class.java)
                // Fails with NullPointerException rather than caching a null ApiService that every
                // request object would then receive.
                Preconditions.checkNotNullFromProvides(service)
                service as T
            }
            // InfoWorkerImpl backs the ProfileInfoSource binding and wraps the InfoHelper from
            // branch 3.
            2 -> InfoWorkerImpl(component.httpRepositoryProvider.get()) as T
            // Each create call builds a new VirtualCardBackgroundUpdateWorkManager; SingleCheck
            // caches only the factory object, never the workers. The worker's fields are set
            // inside apply after its constructor returns, so its constructor cannot use them.
            0 -> object : WorkerAssistedFactory<ListenableWorker> {
                override fun create(appContext: Context, params: WorkerParameters): ListenableWorker =
                    VirtualCardBackgroundUpdateWorkManager(appContext, params).apply {
                        // The first worker to be created triggers WorkerRegistry (branch 1); later
                        // workers reuse the cached instance.
                        this.cityExport = component.workerDependencyProvider.get()
                        this.updateRepository = component.apiClientProvider.get()
                    }
            } as T
            // Same shape as branch 0, but it builds VirtualCardStatusWorkManager and stores the
            // SessionHelper in dataStore instead of updateRepository.
            96 -> object : WorkerAssistedFactory<ListenableWorker> {
                override fun create(appContext: Context, params: WorkerParameters): ListenableWorker =
                    VirtualCardStatusWorkManager(appContext, params).apply {
                        this.cityExport = component.workerDependencyProvider.get()
                        this.dataStore = component.apiClientProvider.get()
                    }
            } as T
            // LoginHelperImpl depends only on LoginRequest (branch 6).
            5 -> LoginHelperImpl(component.authRepositoryProvider.get()) as T
            // SessionHelperImpl depends only on LoginHelper, so every helper that takes
            // SessionHelper indirectly shares one LoginRequestImpl.
            4 -> SessionHelperImpl(component.sessionStoreProvider.get()) as T
            // InfoHelperImpl takes SessionHelper and then the offer, regulations, contacts and
            // about requests (13 to 16), in that order.
            3 -> InfoHelperImpl(
                component.apiClientProvider.get(),
                component.cardRepositoryProvider.get(),
                component.cardSyncProvider.get(),
                component.cardBalanceProvider.get(),
                component.cardHistoryProvider.get()
            ) as T
            // Like every request branch, branches 14 to 16 depend only on ApiService. An id with
            // no branch reaches the else and throws an AssertionError carrying that id.
            14 -> RegulationsRequestImpl(component.apiServiceProvider.get()) as T
            15 -> ContactsRequestImpl(component.apiServiceProvider.get()) as T
            16 -> AboutRequestImpl(component.apiServiceProvider.get()) as T
            else -> throw AssertionError(id)
        }

    }
}
