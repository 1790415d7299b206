/*
 * Bundles the repository and worker objects built elsewhere into one immutable holder and exposes
 * them through the WorkerProvider interface. Every field is set once through the constructor and
 * published with @JvmField, so Java callers read it directly without a getter. Each override just
 * returns one field. The getter names do not follow the field names or types, so the declared
 * return type is what tells a caller which object it receives.
 */
package ru.cyvezo.transport

import repository.ApiCaller
import repository.AppsWorker
import repository.BannerRepository
import repository.CardReader
import repository.CardRepository
import repository.FaqWorker
import repository.FavoriteWorker
import repository.MapRepository
import repository.MifareWorker2
import repository.NewsWorker
import repository.OperationsWorker
import repository.PaymethodsWorker
import repository.ProfileInfoSource
import repository.ServicesWorker
import repository.SessionApi
import repository.TripWorker
import ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorker

/**
 * The constructor takes all seventeen objects with no defaults, so the caller must supply every
 * one. Nothing here checks, creates or replaces them afterwards.
 */
class WorkerRegistry(
    @JvmField val infoWorker: ProfileInfoSource,
    @JvmField val apiSessionWorker: SessionApi,
    @JvmField val mapsWorker: MapRepository,
    @JvmField val newsWorker: NewsWorker,
    @JvmField val faqWorker: FaqWorker,
    @JvmField val profileWorker: CardReader,
    @JvmField val cardWorker: CardRepository,
    @JvmField val operationsWorker: OperationsWorker,
    @JvmField val favoriteWorker: FavoriteWorker,
    @JvmField val syncDBWorker: ApiCaller,
    @JvmField val paymethodsWorker: PaymethodsWorker,
    @JvmField val appsWorker: AppsWorker,

    @JvmField val feedbackWorker: MifareWorker2,
    @JvmField val servicesWorker: ServicesWorker,
    @JvmField val bannersWorker: BannerRepository,

    @JvmField val tripsWorker: TripWorker,
    @JvmField val virtualCipurseCardWorker: VirtualCipurseCardWorker,
) : WorkerProvider {
    override fun getStorage(): BannerRepository = bannersWorker

    /**
     * For example, getNfcReader hands back syncDBWorker, the ApiCaller, and not any reader-typed
     * field.
     */
    override fun getNfcReader(): ApiCaller = syncDBWorker

    /**
     * This is the only getter without an explicit return type; its type is inferred from the field
     * as VirtualCipurseCardWorker.
     */
    override fun getVirtualCardWorker() = virtualCipurseCardWorker

    override fun getPaymentWorker(): NewsWorker = newsWorker

    override fun getNetworkWorker(): MifareWorker2 = feedbackWorker

    override fun getCardWorker(): SessionApi = apiSessionWorker

    override fun getSessionWorker(): CardReader = profileWorker

    override fun getMap(): MapRepository = mapsWorker

    override fun getCardInfoWorker(): FavoriteWorker = favoriteWorker

    override fun getMapsWorker(): ServicesWorker = servicesWorker

    override fun getLocationWorker(): AppsWorker = appsWorker

    override fun getApiWorker(): CardRepository = cardWorker

    override fun getSettingsWorker(): PaymethodsWorker = paymethodsWorker

    override fun getProfileWorker(): TripWorker = tripsWorker

    override fun getTransactionWorker(): ProfileInfoSource = infoWorker

    override fun getNotificationWorker(): OperationsWorker = operationsWorker

    override fun getBalanceWorker(): FaqWorker = faqWorker
}
