package ru.cyvezo.transport;

import repository.ApiCaller;
import repository.AppsWorker;
import repository.BannerRepository;
import repository.CardReader;
import repository.CardRepository;
import repository.FaqWorker;
import repository.FavoriteWorker;
import repository.MapRepository;
import repository.MifareWorker2;
import repository.NewsWorker;
import repository.OperationsWorker;
import repository.PaymethodsWorker;
import repository.ProfileInfoSource;
import repository.ServicesWorker;
import repository.SessionApi;
import repository.TripWorker;
import ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorker;

/**
 * The workers every view model and both WorkManager workers are built with; WorkerRegistry is the
 * one implementation, and its getters name which field each of these returns.
 */
public interface WorkerProvider {
    BannerRepository getStorage();

    ApiCaller getNfcReader();

    VirtualCipurseCardWorker getVirtualCardWorker();

    NewsWorker getPaymentWorker();

    MifareWorker2 getNetworkWorker();

    SessionApi getCardWorker();

    CardReader getSessionWorker();

    MapRepository getMap();

    FavoriteWorker getCardInfoWorker();

    ServicesWorker getMapsWorker();

    AppsWorker getLocationWorker();

    CardRepository getApiWorker();

    PaymethodsWorker getSettingsWorker();

    TripWorker getProfileWorker();

    ProfileInfoSource getTransactionWorker();

    OperationsWorker getNotificationWorker();

    FaqWorker getBalanceWorker();
}
