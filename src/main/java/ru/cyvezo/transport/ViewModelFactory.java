/*
 * Supplies Hilt with a map from view-model class names to providers and builds each view model on
 * demand. The constructor runs initialize, which creates one SwitchingProvider per binding with a
 * fixed integer id; getHiltViewModelMap then exposes 50 of those providers under their fully
 * qualified class names. When a provider's get() is called it switches on its id and constructs
 * the matching object from dependencies fetched through the AppComponentImpl, or, for the two list
 * view models, through a cached page-source factory held on this instance. View-model providers
 * build a new object on every call, while the two factory providers are wrapped so their first
 * result is reused.
 */
package ru.cyvezo.transport;

import androidx.lifecycle.ViewModel;

import javax.inject.Provider;

import dagger.internal.MapBuilder;
import dagger.internal.SingleCheck;

import adapters.NewsPageSource;
import adapters.OperationsPageSource;

import java.util.Collections;
import java.util.Map;

import ru.cyvezo.transport.activity.LocationViewModel;
import ru.cyvezo.transport.activity.ServerConnectViewModel;
import ru.cyvezo.transport.activity.SharedCardInfoViewModel;
import ru.cyvezo.transport.activity.SharedVirtualCardIssueViewModel;
import ru.cyvezo.transport.activity.SharedVirtualCardRestoreViewModel;
import ru.cyvezo.transport.activity.SignupFragmentViewModel;
import ru.cyvezo.transport.activity.SplashFragmentViewModel;
import ru.cyvezo.transport.activity.TransportCardFragmentViewModel;
import ru.cyvezo.transport.fragment.AttachCardFragmentViewModel;
import ru.cyvezo.transport.fragment.BannersViewModel;
import ru.cyvezo.transport.fragment.CardBalanceFragmentViewModel;
import ru.cyvezo.transport.fragment.CardNfcFragmentViewModel;
import ru.cyvezo.transport.fragment.CardNumberFragmentViewModel;
import ru.cyvezo.transport.fragment.DeviceListFragmentViewModel;
import ru.cyvezo.transport.fragment.DrawerBottomSheetFragmentViewModel;
import ru.cyvezo.transport.fragment.EmailEditConfirmFragmentViewModel;
import ru.cyvezo.transport.fragment.EmailEditFragmentViewModel;
import ru.cyvezo.transport.fragment.FaqFragmentViewModel;
import ru.cyvezo.transport.fragment.FaqViewModel;
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel;
import ru.cyvezo.transport.fragment.FavoriteListFragmentViewModel;
import ru.cyvezo.transport.fragment.FeedbackFragmentViewModel;
import ru.cyvezo.transport.fragment.HomeFragmentViewModel;
import ru.cyvezo.transport.fragment.InfoViewModel;
import ru.cyvezo.transport.fragment.LocationFragmentViewModel;
import ru.cyvezo.transport.fragment.MapFragmentViewModel;
import ru.cyvezo.transport.fragment.NewsFragmentViewModel;
import ru.cyvezo.transport.fragment.NewsIconsViewModel;
import ru.cyvezo.transport.fragment.NewsListFragmentViewModel;
import ru.cyvezo.transport.fragment.NewsViewModel;
import ru.cyvezo.transport.fragment.NotificationsFragmentViewModel;
import ru.cyvezo.transport.fragment.OperationFragmentViewModel;
import ru.cyvezo.transport.fragment.OperationsListFragmentViewModel;
import ru.cyvezo.transport.fragment.PaymethodListFragmentViewModel;
import ru.cyvezo.transport.fragment.PersonalEditFragmentViewModel;
import ru.cyvezo.transport.fragment.ProfileViewModel;
import ru.cyvezo.transport.fragment.PurchaseFragmentViewModel;
import ru.cyvezo.transport.fragment.RegionMapViewModel;
import ru.cyvezo.transport.fragment.ServicesFragmentViewModel;
import ru.cyvezo.transport.fragment.ServicesViewModel;
import ru.cyvezo.transport.fragment.SettingsFragmentViewModel;
import ru.cyvezo.transport.fragment.SignupCityFragmentViewModel;
import ru.cyvezo.transport.fragment.SignupConfirmFragmentViewModel;
import ru.cyvezo.transport.fragment.SignupEmailFragmentViewModel;
import ru.cyvezo.transport.fragment.SignupProfileFragmentViewModel;
import ru.cyvezo.transport.fragment.SignupRegionFragmentViewModel;
import ru.cyvezo.transport.fragment.SignupSecureFragmentViewModel;
import ru.cyvezo.transport.fragment.SupportFragmentViewModel;
import ru.cyvezo.transport.fragment.VirtualCardFragmentViewModel;
import ru.cyvezo.transport.fragment.VirtualCardViewModel;

public final class ViewModelFactory extends FragmentComponentBase {
    /**
     * One provider field per binding; the id each is given in initialize picks the get() case, and
     * the type parameter has to match the class that case constructs, because get() casts
     * unchecked.
     */
    public SwitchingProvider<AttachCardFragmentViewModel> attachCardFragmentViewModel;
    public SwitchingProvider<BannersViewModel> bannersViewModel;
    public SwitchingProvider<CardBalanceFragmentViewModel> cardBalanceFragmentViewModel;
    public SwitchingProvider<CardNfcFragmentViewModel> cardNfcFragmentViewModel;
    public SwitchingProvider<CardNumberFragmentViewModel> cardNumberFragmentViewModel;
    public SwitchingProvider<DeviceListFragmentViewModel> deviceListFragmentViewModel;
    public SwitchingProvider<DrawerBottomSheetFragmentViewModel> drawerBottomSheetFragmentViewModel;
    public SwitchingProvider<EmailEditConfirmFragmentViewModel> emailEditConfirmFragmentViewModel;
    public SwitchingProvider<EmailEditFragmentViewModel> emailEditFragmentViewModel;
    public SwitchingProvider<FaqFragmentViewModel> faqFragmentViewModel;
    public SwitchingProvider<FaqViewModel> faqViewModel;
    public SwitchingProvider<FavoriteCardsViewModel> favoriteCardsViewModel;
    public SwitchingProvider<FavoriteListFragmentViewModel> favoriteListFragmentViewModel;
    public SwitchingProvider<FeedbackFragmentViewModel> feedbackFragmentViewModel;
    public SwitchingProvider<HomeFragmentViewModel> homeFragmentViewModel;
    public SwitchingProvider<InfoViewModel> infoViewModel;
    public SwitchingProvider<LocationFragmentViewModel> locationFragmentViewModel;
    /**
     * LocationViewModel from the activity package and LocationFragmentViewModel from the fragment
     * package are separate bindings, with ids 17 and 16.
     */
    public SwitchingProvider<LocationViewModel> locationViewModel;
    public SwitchingProvider<MapFragmentViewModel> mapFragmentViewModel;
    public SwitchingProvider<NewsFragmentViewModel> newsFragmentViewModel;
    public SwitchingProvider<NewsIconsViewModel> newsIconsViewModel;
    public SwitchingProvider<NewsListFragmentViewModel> newsListFragmentViewModel;
    /**
     * Holds a SingleCheck-wrapped provider, so the SourceProvider built by case 22 is created on
     * the first get() and handed to later NewsListFragmentViewModel instances made by this
     * factory.
     */
    public Provider<NewsPageSource.SourceProvider> newsRepositoryFactory;
    public SwitchingProvider<NewsViewModel> newsViewModel;
    public SwitchingProvider<NotificationsFragmentViewModel> notificationsFragmentViewModel;
    public SwitchingProvider<OperationFragmentViewModel> operationFragmentViewModel;
    public SwitchingProvider<OperationsListFragmentViewModel> operationsListFragmentViewModel;
    /**
     * Cached the same way as newsRepositoryFactory, for the operations page-source factory built
     * by case 27 and read by case 26.
     */
    public Provider<OperationsPageSource.OperationsPageSourceFactory> operationsRepositoryFactory;
    public SwitchingProvider<PaymethodListFragmentViewModel> paymethodListFragmentViewModel;
    public SwitchingProvider<PersonalEditFragmentViewModel> personalEditFragmentViewModel;
    public SwitchingProvider<ProfileViewModel> profileViewModel;
    public SwitchingProvider<PurchaseFragmentViewModel> purchaseFragmentViewModel;
    public SwitchingProvider<RegionMapViewModel> regionMapViewModel;
    public SwitchingProvider<ServerConnectViewModel> serverConnectViewModel;
    public SwitchingProvider<ServicesFragmentViewModel> servicesFragmentViewModel;
    public SwitchingProvider<ServicesViewModel> servicesViewModel;
    public SwitchingProvider<SettingsFragmentViewModel> settingsFragmentViewModel;
    public SwitchingProvider<SharedCardInfoViewModel> sharedCardInfoViewModel;
    public SwitchingProvider<SharedVirtualCardIssueViewModel> sharedVirtualCardIssueViewModel;
    public SwitchingProvider<SharedVirtualCardRestoreViewModel> sharedVirtualCardRestoreViewModel;
    public SwitchingProvider<SignupCityFragmentViewModel> signupCityFragmentViewModel;
    public SwitchingProvider<SignupConfirmFragmentViewModel> signupConfirmFragmentViewModel;
    public SwitchingProvider<SignupEmailFragmentViewModel> signupEmailFragmentViewModel;
    public SwitchingProvider<SignupFragmentViewModel> signupFragmentViewModel;
    public SwitchingProvider<SignupProfileFragmentViewModel> signupProfileFragmentViewModel;
    public SwitchingProvider<SignupRegionFragmentViewModel> signupRegionFragmentViewModel;
    public SwitchingProvider<SignupSecureFragmentViewModel> signupSecureFragmentViewModel;
    public SwitchingProvider<SplashFragmentViewModel> splashFragmentViewModel;
    public SwitchingProvider<SupportFragmentViewModel> supportFragmentViewModel;
    public SwitchingProvider<TransportCardFragmentViewModel> transportCardFragmentViewModel;
    public SwitchingProvider<VirtualCardFragmentViewModel> virtualCardFragmentViewModel;
    public SwitchingProvider<VirtualCardViewModel> virtualCardViewModel;



    /**
     * All providers are assigned inside the constructor, so any get() made after construction
     * finds newsRepositoryFactory and operationsRepositoryFactory already populated.
     */
    public ViewModelFactory(AppComponentImpl component, ServiceComponent activityRetainedComponent) {
        initialize(component);
    }

    /**
     * Ids run 0 to 51 without gaps, one per assignment, in field order; each provider gets this
     * factory as a back-reference so cases 21 and 26 can reach the cached factories. Example: new
     * SwitchingProvider<BannersViewModel>(component, this, 1) makes get() run case 1 and return a
     * BannersViewModel.
     */
    @SuppressWarnings("unchecked")
    private void initialize(AppComponentImpl component) {
        // If an id and type parameter disagree, say a SwitchingProvider<BannersViewModel> created
        // with id 2, get() returns a CardBalanceFragmentViewModel; the unchecked cast does not
        // catch it, and a ClassCastException can surface only where the result is used as a
        // BannersViewModel.
        this.attachCardFragmentViewModel = new SwitchingProvider<AttachCardFragmentViewModel>(component, this, 0);
        this.bannersViewModel = new SwitchingProvider<BannersViewModel>(component, this, 1);
        this.cardBalanceFragmentViewModel = new SwitchingProvider<CardBalanceFragmentViewModel>(component, this, 2);
        this.cardNfcFragmentViewModel = new SwitchingProvider<CardNfcFragmentViewModel>(component, this, 3);
        this.cardNumberFragmentViewModel = new SwitchingProvider<CardNumberFragmentViewModel>(component, this, 4);
        this.deviceListFragmentViewModel = new SwitchingProvider<DeviceListFragmentViewModel>(component, this, 5);
        this.drawerBottomSheetFragmentViewModel = new SwitchingProvider<DrawerBottomSheetFragmentViewModel>(component, this, 6);
        this.emailEditConfirmFragmentViewModel = new SwitchingProvider<EmailEditConfirmFragmentViewModel>(component, this, 7);
        this.emailEditFragmentViewModel = new SwitchingProvider<EmailEditFragmentViewModel>(component, this, 8);
        this.faqFragmentViewModel = new SwitchingProvider<FaqFragmentViewModel>(component, this, 9);
        this.faqViewModel = new SwitchingProvider<FaqViewModel>(component, this, 10);
        this.favoriteCardsViewModel = new SwitchingProvider<FavoriteCardsViewModel>(component, this, 11);
        this.favoriteListFragmentViewModel = new SwitchingProvider<FavoriteListFragmentViewModel>(component, this, 12);
        this.feedbackFragmentViewModel = new SwitchingProvider<FeedbackFragmentViewModel>(component, this, 13);
        this.homeFragmentViewModel = new SwitchingProvider<HomeFragmentViewModel>(component, this, 14);
        this.infoViewModel = new SwitchingProvider<InfoViewModel>(component, this, 15);
        this.locationFragmentViewModel = new SwitchingProvider<LocationFragmentViewModel>(component, this, 16);
        this.locationViewModel = new SwitchingProvider<LocationViewModel>(component, this, 17);
        this.mapFragmentViewModel = new SwitchingProvider<MapFragmentViewModel>(component, this, 18);
        this.newsFragmentViewModel = new SwitchingProvider<NewsFragmentViewModel>(component, this, 19);
        this.newsIconsViewModel = new SwitchingProvider<NewsIconsViewModel>(component, this, 20);
        this.newsListFragmentViewModel = new SwitchingProvider<NewsListFragmentViewModel>(component, this, 21);
        // Wrapped by SingleCheck.provider, unlike the view-model providers. Case 21 reads this
        // field, so it must be set before any provider with id 21 is called.
        this.newsRepositoryFactory = SingleCheck.provider(new SwitchingProvider<NewsPageSource.SourceProvider>(component, this, 22));
        // Ids from 23 on sit one above a plain count of view models because 22 belongs to the news
        // page-source factory; 27 is likewise taken by the operations factory.
        this.newsViewModel = new SwitchingProvider<NewsViewModel>(component, this, 23);
        this.notificationsFragmentViewModel = new SwitchingProvider<NotificationsFragmentViewModel>(component, this, 24);
        this.operationFragmentViewModel = new SwitchingProvider<OperationFragmentViewModel>(component, this, 25);
        this.operationsListFragmentViewModel = new SwitchingProvider<OperationsListFragmentViewModel>(component, this, 26);
        // case 26 reads this field when get() runs, so it has to be assigned before any id-26
        // provider is used.
        this.operationsRepositoryFactory = SingleCheck.provider(new SwitchingProvider<OperationsPageSource.OperationsPageSourceFactory>(component, this, 27));
        this.paymethodListFragmentViewModel = new SwitchingProvider<PaymethodListFragmentViewModel>(component, this, 28);
        this.personalEditFragmentViewModel = new SwitchingProvider<PersonalEditFragmentViewModel>(component, this, 29);
        this.profileViewModel = new SwitchingProvider<ProfileViewModel>(component, this, 30);
        this.purchaseFragmentViewModel = new SwitchingProvider<PurchaseFragmentViewModel>(component, this, 31);
        this.regionMapViewModel = new SwitchingProvider<RegionMapViewModel>(component, this, 32);
        this.serverConnectViewModel = new SwitchingProvider<ServerConnectViewModel>(component, this, 33);
        this.servicesFragmentViewModel = new SwitchingProvider<ServicesFragmentViewModel>(component, this, 34);
        this.servicesViewModel = new SwitchingProvider<ServicesViewModel>(component, this, 35);
        this.settingsFragmentViewModel = new SwitchingProvider<SettingsFragmentViewModel>(component, this, 36);
        this.sharedCardInfoViewModel = new SwitchingProvider<SharedCardInfoViewModel>(component, this, 37);
        this.sharedVirtualCardIssueViewModel = new SwitchingProvider<SharedVirtualCardIssueViewModel>(component, this, 38);
        this.sharedVirtualCardRestoreViewModel = new SwitchingProvider<SharedVirtualCardRestoreViewModel>(component, this, 39);
        this.signupCityFragmentViewModel = new SwitchingProvider<SignupCityFragmentViewModel>(component, this, 40);
        this.signupConfirmFragmentViewModel = new SwitchingProvider<SignupConfirmFragmentViewModel>(component, this, 41);
        this.signupEmailFragmentViewModel = new SwitchingProvider<SignupEmailFragmentViewModel>(component, this, 42);
        this.signupFragmentViewModel = new SwitchingProvider<SignupFragmentViewModel>(component, this, 43);
        this.signupProfileFragmentViewModel = new SwitchingProvider<SignupProfileFragmentViewModel>(component, this, 44);
        this.signupRegionFragmentViewModel = new SwitchingProvider<SignupRegionFragmentViewModel>(component, this, 45);
        this.signupSecureFragmentViewModel = new SwitchingProvider<SignupSecureFragmentViewModel>(component, this, 46);
        this.splashFragmentViewModel = new SwitchingProvider<SplashFragmentViewModel>(component, this, 47);
        this.supportFragmentViewModel = new SwitchingProvider<SupportFragmentViewModel>(component, this, 48);
        this.transportCardFragmentViewModel = new SwitchingProvider<TransportCardFragmentViewModel>(component, this, 49);
        this.virtualCardFragmentViewModel = new SwitchingProvider<VirtualCardFragmentViewModel>(component, this, 50);
        // 51 is the highest id; a new binding would take 52, needs a matching case in
        // SwitchingProvider.get(), and, if it is a view model, an entry in getHiltViewModelMap.
        this.virtualCardViewModel = new SwitchingProvider<VirtualCardViewModel>(component, this, 51);
    }

    /**
     * Builds a fresh map on every call, pairing each view model's fully qualified class name with
     * its provider field. The values are the same provider objects held in the fields, so calling
     * get() on a map value still creates a new view model each time. The two page-source
     * factories, ids 22 and 27, have no entry, which is why 52 providers give 50 keys.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final Map<String, Provider<ViewModel>> getHiltViewModelMap() {
        // 50 is the expected-size hint and equals the number of put calls below.
        MapBuilder providers = MapBuilder.newMapBuilder(50);
        // Keys are fully qualified class names and have to equal the name of the class the
        // provider builds, so a view model moved to another package needs its key changed here as
        // well.
        providers.put("ru.cyvezo.transport.fragment.AttachCardFragmentViewModel", attachCardFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.BannersViewModel", bannersViewModel);
        providers.put("ru.cyvezo.transport.fragment.CardBalanceFragmentViewModel", cardBalanceFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.CardNfcFragmentViewModel", cardNfcFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.CardNumberFragmentViewModel", cardNumberFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.DeviceListFragmentViewModel", deviceListFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.DrawerBottomSheetFragmentViewModel", drawerBottomSheetFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.EmailEditConfirmFragmentViewModel", emailEditConfirmFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.EmailEditFragmentViewModel", emailEditFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.FaqFragmentViewModel", faqFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.FaqViewModel", faqViewModel);
        providers.put("ru.cyvezo.transport.fragment.FavoriteCardsViewModel", favoriteCardsViewModel);
        providers.put("ru.cyvezo.transport.fragment.FavoriteListFragmentViewModel", favoriteListFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.FeedbackFragmentViewModel", feedbackFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.HomeFragmentViewModel", homeFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.InfoViewModel", infoViewModel);
        providers.put("ru.cyvezo.transport.fragment.LocationFragmentViewModel", locationFragmentViewModel);
        // This key and several below use the activity package, matching the imports of those
        // classes; the packages are mixed, so take the path from the import rather than from the
        // neighbouring key.
        providers.put("ru.cyvezo.transport.activity.LocationViewModel", locationViewModel);
        providers.put("ru.cyvezo.transport.fragment.MapFragmentViewModel", mapFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.NewsFragmentViewModel", newsFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.NewsIconsViewModel", newsIconsViewModel);
        providers.put("ru.cyvezo.transport.fragment.NewsListFragmentViewModel", newsListFragmentViewModel);
        // NewsViewModel, NewsFragmentViewModel and NewsListFragmentViewModel are three separate
        // keys; only the list one goes through the news page-source factory.
        providers.put("ru.cyvezo.transport.fragment.NewsViewModel", newsViewModel);
        providers.put("ru.cyvezo.transport.fragment.NotificationsFragmentViewModel", notificationsFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.OperationFragmentViewModel", operationFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.OperationsListFragmentViewModel", operationsListFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.PaymethodListFragmentViewModel", paymethodListFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.PersonalEditFragmentViewModel", personalEditFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.ProfileViewModel", profileViewModel);
        providers.put("ru.cyvezo.transport.fragment.PurchaseFragmentViewModel", purchaseFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.RegionMapViewModel", regionMapViewModel);
        providers.put("ru.cyvezo.transport.activity.ServerConnectViewModel", serverConnectViewModel);
        providers.put("ru.cyvezo.transport.fragment.ServicesFragmentViewModel", servicesFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.ServicesViewModel", servicesViewModel);
        providers.put("ru.cyvezo.transport.fragment.SettingsFragmentViewModel", settingsFragmentViewModel);
        providers.put("ru.cyvezo.transport.activity.SharedCardInfoViewModel", sharedCardInfoViewModel);
        providers.put("ru.cyvezo.transport.activity.SharedVirtualCardIssueViewModel", sharedVirtualCardIssueViewModel);
        providers.put("ru.cyvezo.transport.activity.SharedVirtualCardRestoreViewModel", sharedVirtualCardRestoreViewModel);
        providers.put("ru.cyvezo.transport.fragment.SignupCityFragmentViewModel", signupCityFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.SignupConfirmFragmentViewModel", signupConfirmFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.SignupEmailFragmentViewModel", signupEmailFragmentViewModel);
        providers.put("ru.cyvezo.transport.activity.SignupFragmentViewModel", signupFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.SignupProfileFragmentViewModel", signupProfileFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.SignupRegionFragmentViewModel", signupRegionFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.SignupSecureFragmentViewModel", signupSecureFragmentViewModel);
        providers.put("ru.cyvezo.transport.activity.SplashFragmentViewModel", splashFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.SupportFragmentViewModel", supportFragmentViewModel);
        providers.put("ru.cyvezo.transport.activity.TransportCardFragmentViewModel", transportCardFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.VirtualCardFragmentViewModel", virtualCardFragmentViewModel);
        providers.put("ru.cyvezo.transport.fragment.VirtualCardViewModel", virtualCardViewModel);
        // The fifty keys above are all distinct, so no put overwrites an earlier provider.
        return providers.build();
    }

    /**
     * No view model here is built with assisted arguments, so the assisted map is empty.
     */
    @Override
    public final Map<String, Object> getHiltViewModelAssistedMap() {
        // Collections.emptyMap() is an immutable shared instance, so nothing is allocated per
        // call.
        return Collections.emptyMap();
    }

    /**
     * A single Provider class serves every binding: the id chosen at construction selects one
     * branch of get(), and the stored component and factory supply that branch's dependencies.
     * Nothing is cached inside this class; caching exists only where initialize wraps a provider
     * in SingleCheck.
     */
    public static final class SwitchingProvider<T> implements Provider<T> {
        public final AppComponentImpl component;
        /**
         * Back-reference used only by cases 21 and 26, which read the cached page-source factories
         * from it.
         */
        public final ViewModelFactory factory;
        /**
         * Fixed at construction; values 0 to 51 have a case, and anything else reaches the default
         * branch.
         */
        public final int id;

        public SwitchingProvider(AppComponentImpl component,
                          ViewModelFactory factory, int id) {
            this.component = component;
            this.factory = factory;
            this.id = id;
        }

        /**
         * Constructs the object for this provider's id on every call, pulling each dependency
         * through the component's providers at that moment; the (T) casts are unchecked, so the
         * id-to-type pairing in initialize alone keeps the return type right.
         */
        @SuppressWarnings("unchecked")
        @Override
        public final T get() {
            // Example: a provider made with id 26 calls factory.operationsRepositoryFactory.get(),
            // which on first use runs case 27 to build the operations factory and passes it to
            // OperationsListFragmentViewModel; a second id-26 get() skips case 27 and reuses that
            // factory.
            switch (id) {
                case 0:  {
                    // Most cases share this shape: one constructor argument from
                    // getWorkerDependencyProvider().get(), requested again for every view model
                    // built.
                    return (T) new AttachCardFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 1:  {
                    return (T) new BannersViewModel(component.getWorkerDependencyProvider().get());
                }
                case 2:  {
                    return (T) new CardBalanceFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 3:  {
                    return (T) new CardNfcFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 4:  {
                    return (T) new CardNumberFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 5:  {
                    return (T) new DeviceListFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 6:  {
                    return (T) new DrawerBottomSheetFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 7:  {
                    return (T) new EmailEditConfirmFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 8:  {
                    return (T) new EmailEditFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 9:  {
                    return (T) new FaqFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 10:  {
                    return (T) new FaqViewModel(component.getWorkerDependencyProvider().get());
                }
                case 11:  {
                    return (T) new FavoriteCardsViewModel(component.getWorkerDependencyProvider().get());
                }
                case 12:  {
                    return (T) new FavoriteListFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 13:  {
                    return (T) new FeedbackFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 14:  {
                    return (T) new HomeFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 15:  {
                    return (T) new InfoViewModel(component.getWorkerDependencyProvider().get());
                }
                case 16:  {
                    return (T) new LocationFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 17:  {
                    // The only view model built with no constructor arguments, so this branch
                    // touches neither component nor factory.
                    return (T) new LocationViewModel();
                }
                case 18:  {
                    return (T) new MapFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 19:  {
                    return (T) new NewsFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 20:  {
                    return (T) new NewsIconsViewModel(component.getWorkerDependencyProvider().get());
                }
                case 21:  {
                    // Unlike its neighbours this reads the factory's SingleCheck-wrapped provider,
                    // so the NewsListFragmentViewModel receives the cached SourceProvider that
                    // case 22 built on the first call.
                    return (T) new NewsListFragmentViewModel(factory.newsRepositoryFactory.get());
                }
                case 22:  {
                    // Returns a SourceProvider rather than a view model; it is reached only
                    // through newsRepositoryFactory, not through the view-model map.
                    return (T) new NewsPageSource.SourceProvider() {
                        @Override
                        public NewsPageSource create() {
                            // Each create() call builds a new NewsPageSource and requests the
                            // worker dependency at that moment, so the cached SourceProvider still
                            // yields a fresh source per call.
                            return new NewsPageSource(component.getWorkerDependencyProvider().get());
                        }
                    };
                }
                case 23:  {
                    // Takes the worker dependency directly; unlike case 21 it does not go through
                    // the page-source factory.
                    return (T) new NewsViewModel(component.getWorkerDependencyProvider().get());
                }
                case 24:  {
                    return (T) new NotificationsFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 25:  {
                    // Takes the worker dependency directly, unlike case 26, which goes through the
                    // operations page-source factory.
                    return (T) new OperationFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 26:  {
                    // Same pattern as case 21, using the cached operations factory that case 27
                    // builds.
                    return (T) new OperationsListFragmentViewModel(factory.operationsRepositoryFactory.get());
                }
                case 27:  {
                    // Factory whose create(number) builds an OperationsPageSource for the given
                    // number, passing the number through unchanged, null included.
                    return (T) new OperationsPageSource.OperationsPageSourceFactory() {
                        @Override
                        public OperationsPageSource create(String number) {
                            // As with case 22, the worker dependency is fetched on each create()
                            // call, not once when the factory is built.
                            return new OperationsPageSource(component.getWorkerDependencyProvider().get(), number);
                        }
                    };
                }
                case 28:  {
                    return (T) new PaymethodListFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 29:  {
                    return (T) new PersonalEditFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 30:  {
                    return (T) new ProfileViewModel(component.getWorkerDependencyProvider().get());
                }
                case 31:  {
                    return (T) new PurchaseFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 32:  {
                    return (T) new RegionMapViewModel(component.getWorkerDependencyProvider().get());
                }
                case 33:  {
                    return (T) new ServerConnectViewModel(component.getWorkerDependencyProvider().get());
                }
                case 34:  {
                    return (T) new ServicesFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 35:  {
                    return (T) new ServicesViewModel(component.getWorkerDependencyProvider().get());
                }
                case 36:  {
                    // Second argument comes from getVirtualCipurseCardWorkerProvider, the same
                    // provider CardServiceInjector uses for the service's virtualCipurseWorker
                    // field.
                    return (T) new SettingsFragmentViewModel(component.getWorkerDependencyProvider().get(), component.getVirtualCipurseCardWorkerProvider().get());
                }
                case 37:  {
                    return (T) new SharedCardInfoViewModel(component.getWorkerDependencyProvider().get());
                }
                case 38:  {
                    return (T) new SharedVirtualCardIssueViewModel(component.getWorkerDependencyProvider().get());
                }
                case 39:  {
                    return (T) new SharedVirtualCardRestoreViewModel(component.getWorkerDependencyProvider().get());
                }
                case 40:  {
                    return (T) new SignupCityFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 41:  {
                    return (T) new SignupConfirmFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 42:  {
                    return (T) new SignupEmailFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 43:  {
                    return (T) new SignupFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 44:  {
                    return (T) new SignupProfileFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 45:  {
                    return (T) new SignupRegionFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 46:  {
                    return (T) new SignupSecureFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 47:  {
                    // Three arguments in this order: the worker dependency, then the results of
                    // getSecureStoreProvider and getCardStoreProvider, each fetched once for this
                    // construction.
                    return (T) new SplashFragmentViewModel(component.getWorkerDependencyProvider().get(), component.getSecureStoreProvider().get(), component.getCardStoreProvider().get());
                }
                case 48:  {
                    return (T) new SupportFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 49:  {
                    return (T) new TransportCardFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 50:  {
                    return (T) new VirtualCardFragmentViewModel(component.getWorkerDependencyProvider().get());
                }
                case 51:  {
                    return (T) new VirtualCardViewModel(component.getWorkerDependencyProvider().get());
                }
                // Reached only for ids outside 0 to 51, which initialize does not assign; the
                // AssertionError carries the unknown id as its message.
                default: throw new AssertionError(id);
            }
        }
    }
}
