/*
 * Builds a bottom-sheet navigation menu. onCreateView inflates the layout and binds each menu
 * row's text, icon and highlight frame into the lateinit fields. It then wires click listeners,
 * highlights the row given by selectedTab, and hides or blocks rows according to FeatureFlags,
 * App.isFlagB and SessionStore. A later setOnClickListener on a view replaces the earlier one, and
 * visibility is simply overwritten, so the order of the blocks in onCreateView decides each row's
 * final state. selectMenuItem and every view field depend on onCreateView having run first, while
 * openLink opens a URL in an external viewer.
 */
package app.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.util.AppHelpers
import app.util.ScreenHelpers
import androidx.fragment.app.activityViewModels
import app.prefs.FeatureFlags
import app.prefs.Logging
import app.prefs.SessionStore
import app.ui2.LoggingClickListener
import androidx.core.content.ContextCompat
import ru.cyvezo.transport.App
import ru.cyvezo.transport.fragment.InfoViewModel
import ru.ps55.omka.R

/**
 * selectedTab is expected to be one of the SELECT_ constants below, and city is the subtitle shown
 * under the logo; theme and the constant 1 are passed to HiltFragmentBase unchanged.
 */
class DrawerBottomSheetFragment(theme: Int, val selectedTab: Int, val city: String) : HiltFragmentBase(theme, 1) {

    /**
     * Resolved through activityViewModels, so this instance is scoped to the host activity and
     * shared with other fragments of that activity rather than created per sheet.
     */
    val viewModel: InfoViewModel by activityViewModels()

    // Представления из разметки
    lateinit var cityText: TextView

    // Кнопки меню, их иконки и соотвествующие селекторы
    lateinit var home: TextView
    lateinit var homeIcon: ImageView
    /**
     * The *Selector frames are the highlight markers that selectMenuItem toggles; that method
     * leaves at most one of the nine visible. Like every view field here, they are assigned only
     * in onCreateView, and reading them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var homeSelector : FrameLayout
    lateinit var balance : TextView
    lateinit var balanceIcon: ImageView
    lateinit var balanceSelector : FrameLayout
    lateinit var profile : TextView
    lateinit var profileIcon: ImageView
    lateinit var profileSelector : FrameLayout
    lateinit var history: TextView
    lateinit var historyIcon: ImageView
    lateinit var historySelector : FrameLayout
    lateinit var location: TextView
    lateinit var locationIcon : ImageView
    lateinit var locationSelector : FrameLayout
    lateinit var news: TextView
    lateinit var newsIcon: ImageView
    lateinit var newsSelector : FrameLayout
    lateinit var question: TextView
    lateinit var questionIcon: ImageView
    lateinit var questionSelector : FrameLayout
    lateinit var about: TextView
    lateinit var aboutIcon: ImageView
    lateinit var aboutSelector : FrameLayout
    lateinit var support: TextView
    lateinit var supportIcon: ImageView
    lateinit var supportSelector : FrameLayout

    // Кнопки "Оферта" и "Документы"
    lateinit var offer: TextView
    lateinit var offerIcon: ImageView
    /**
     * The offer and documents rows have no selector frame and no SELECT_ constant, so
     * selectMenuItem can never highlight them.
     */
    lateinit var offerLink : ImageView
    lateinit var documents: TextView
    lateinit var documentsIcon: ImageView
    lateinit var documentsLink : ImageView

    // Нижняя горизонтальная полоса меню
    lateinit var supportBottomDivider : View

    var primaryText = ""
    var secondaryText = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with attachToRoot false, so container only supplies layout parameters; this
        // inflated view is what onCreateView returns as the fragment's view.
        val root: View = inflater.inflate(R.layout.drawer_bottom_sheet, container, false)

        // Получаем все нужные представления.
        this.root = root.findViewById(R.id.drawerBottomSheetRoot)
        // closeButton, like root just above, is not declared in this class, so it must be
        // reachable through HiltFragmentBase.
        closeButton = root.findViewById(R.id.close)
        cityText = root.findViewById(R.id.logoSubtitle)
        home = root.findViewById(R.id.menuHome)
        homeIcon = root.findViewById(R.id.menuHomeIcon)
        homeSelector = root.findViewById(R.id.menuHomeSelect)
        balance = root.findViewById(R.id.menuBalance)
        balanceIcon = root.findViewById(R.id.menuBalanceIcon)
        balanceSelector = root.findViewById(R.id.menuBalanceSelect)
        profile = root.findViewById(R.id.menuProfile)
        profileIcon = root.findViewById(R.id.menuProfileIcon)
        profileSelector = root.findViewById(R.id.menuProfileSelect)
        history = root.findViewById(R.id.menuHistory)
        historyIcon = root.findViewById(R.id.menuHistoryIcon)
        historySelector = root.findViewById(R.id.menuHistorySelect)
        location = root.findViewById(R.id.menuLocation)
        locationIcon = root.findViewById(R.id.menuLocationIcon)
        locationSelector = root.findViewById(R.id.menuLocationSelect)
        news = root.findViewById(R.id.menuNews)
        newsIcon = root.findViewById(R.id.menuNewsIcon)
        newsSelector = root.findViewById(R.id.menuNewsSelect)
        question = root.findViewById(R.id.menuQuestions)
        questionIcon = root.findViewById(R.id.menuQuestionsIcon)
        questionSelector = root.findViewById(R.id.menuFaqSelect)
        about = root.findViewById(R.id.menuAbout)
        aboutIcon = root.findViewById(R.id.menuAboutIcon)
        aboutSelector = root.findViewById(R.id.menuAboutSelect)
        support = root.findViewById(R.id.menuSupport)
        supportIcon = root.findViewById(R.id.menuSupportIcon)
        supportSelector = root.findViewById(R.id.menuSupportSelect)
        offer = root.findViewById(R.id.menuOffer)
        offerIcon = root.findViewById(R.id.menuOfferIcon)
        offerLink = root.findViewById(R.id.menuOfferIconLink)
        documents = root.findViewById(R.id.menuDocuments)
        documentsIcon = root.findViewById(R.id.menuDocumentsIcon)
        documentsLink = root.findViewById(R.id.menuDocumentsIconLink)
        supportBottomDivider = root.findViewById(R.id.menuSupportBottomDivider)

        // Если город не задан, добавляем отступ, иначе показываем название города.
        if (city.isEmpty()) {
            // With no city, no text is set and the subtitle only gets the same padding on all four
            // sides.
            val paddingInDp = AppHelpers.dp(5)
            cityText.setPadding(paddingInDp, paddingInDp, paddingInDp, paddingInDp)
        } else {
            cityText.text = city
        }

        // Each clickable view gets its own integer code, and these codes are not the SELECT_
        // values: the profile text gets 11, which equals SELECT_CARD, so the two numberings must
        // not be mixed. Several of these listeners are replaced further down when a row is
        // blocked.
        closeButton.setOnClickListener(MenuClickListener(this, 0))
        profile.setOnClickListener(MenuClickListener(this, 11))
        profileIcon.setOnClickListener(MenuClickListener(this, 17))
        balance.setOnClickListener(MenuClickListener(this, 18))
        balanceIcon.setOnClickListener(MenuClickListener(this, 19))
        home.setOnClickListener(MenuClickListener(this, 20))
        homeIcon.setOnClickListener(MenuClickListener(this, 21))
        about.setOnClickListener(MenuClickListener(this, 22))
        aboutIcon.setOnClickListener(MenuClickListener(this, 23))
        location.setOnClickListener(MenuClickListener(this, 24))
        locationIcon.setOnClickListener(MenuClickListener(this, 1))
        support.setOnClickListener(MenuClickListener(this, 2))
        supportIcon.setOnClickListener(MenuClickListener(this, 3))
        question.setOnClickListener(MenuClickListener(this, 4))
        questionIcon.setOnClickListener(MenuClickListener(this, 5))
        news.setOnClickListener(MenuClickListener(this, 6))
        newsIcon.setOnClickListener(MenuClickListener(this, 7))
        history.setOnClickListener(MenuClickListener(this, 8))
        historyIcon.setOnClickListener(MenuClickListener(this, 9))

        // The offer and documents rows give their text, link image and icon three separate codes.
        offer.setOnClickListener(MenuClickListener(this, 10))
        offerLink.setOnClickListener(MenuClickListener(this, 12))
        offerIcon.setOnClickListener(MenuClickListener(this, 13))
        documents.setOnClickListener(MenuClickListener(this, 14))
        documentsLink.setOnClickListener(MenuClickListener(this, 15))
        documentsIcon.setOnClickListener(MenuClickListener(this, 16))

        // Runs after every field is bound; calling it any earlier would hit uninitialised selector
        // fields.
        selectMenuItem(selectedTab)

        //Заранее выключаем неактуальные пункты меню
        if(!App.isFlagB) // Если не тот вариант, то выключаем несколько пунктов
        {
            // Outside variant B, unavailable rows are hidden up front. An exception from any flag
            // check is swallowed, and the checks after it in this block are skipped. The same
            // flags are read again below outside any try, where an exception would propagate.
            try {
                if (!FeatureFlags.hasAnyNfcCardMode()) {
                    balanceIcon.visibility = View.GONE
                    balance.visibility = View.GONE
                }

                if (!FeatureFlags.isFeatureAllowed()) {
                    questionIcon.visibility = View.GONE
                    question.visibility = View.GONE
                }

                if (!FeatureFlags.isNewsAllowed()) {
                    newsIcon.visibility = View.GONE
                    news.visibility = View.GONE
                }

                if (!FeatureFlags.isMapsAllowed()) {
                    locationIcon.visibility = View.GONE
                    location.visibility = View.GONE
                }

            }catch (e : Exception){

            }
        }

        // Registered on viewLifecycleOwner, so both observers detach when the view is destroyed,
        // even if the fragment instance lives on.
        viewModel.versionName.observe(viewLifecycleOwner, VisibilityObserver(0, this))

        viewModel.versionCode.observe(viewLifecycleOwner, VisibilityObserver(1, this))

        val appCompanion = App

        // Кроме варианта Б с авторизованным пользователем блокируем историю и баланс
        if( !(App.isFlagB && SessionStore.hasUserId()))
        {
            // Replaces the MenuClickListener set earlier on history and balance, so taps there no
            // longer reach it. Only variant B with a stored user id skips this block; for example,
            // isFlagB true and hasUserId false gives !(true && false) = true, so both rows are
            // blocked.
            historyIcon.setOnClickListener(LoggingClickListener(16))
            history.setOnClickListener(LoggingClickListener(17))
            ScreenHelpers.setTextColor(R.color.mainMenuBlockedItemColor, history)

            balanceIcon.setOnClickListener(LoggingClickListener(18))
            balance.setOnClickListener(LoggingClickListener(19))
            ScreenHelpers.setTextColor(R.color.mainMenuBlockedItemColor, balance)
        }

        // Если нет возможности использовать карту по NFC - убираем два эти пункта меню.
        if ( !(FeatureFlags.hasCardMode0() || FeatureFlags.hasNfcMode1()) || !FeatureFlags.isNfcAllowed() )
        {
            // Worked case: hasCardMode0 false, hasNfcMode1 true and isNfcAllowed true gives
            // !(true) || false = false, so history stays. With isNfcAllowed false, history is
            // hidden whatever the modes are.
            history.visibility = View.GONE
            historyIcon.visibility = View.GONE
        }

        // Если карты запрещены - блокируем соответствующий пункт меню.
        if (!FeatureFlags.isMapsAllowed())
        {
            // The maps row is blocked in every variant but hidden here only in variant B; outside
            // B the earlier try block has already hidden it, unless that block threw first.
            locationIcon.setOnClickListener(LoggingClickListener(20))
            location.setOnClickListener(LoggingClickListener(21))
            ScreenHelpers.setTextColor(R.color.mainMenuBlockedItemColor, location)

            // В варианте Б пункт карты скрываем
            if(App.isFlagB) {
                locationIcon.visibility = View.GONE
                location.visibility = View.GONE
            }
        }

        // Если новости запрещены - блокируем соответствующий пункт меню.
        if (!FeatureFlags.isNewsAllowed())
        {
            // Same pattern as maps: news is blocked always, and hidden here only in variant B.
            newsIcon.setOnClickListener(LoggingClickListener(22))
            news.setOnClickListener(LoggingClickListener(23))
            ScreenHelpers.setTextColor(R.color.mainMenuBlockedItemColor, news)
            // В варианте Б пункт новостей скрываем
            if(App.isFlagB) {
                newsIcon.visibility = View.GONE
                news.visibility = View.GONE
            }
        }

        // Если подключение карт заблокировано или нет пользователя, блокируем соответствующий пункт меню.
        if (  !(FeatureFlags.isCardAllowedAny() &&
                    (SessionStore.hasUserId()))
        )
        {
            // A second blocking of balance that overrides the listeners from the history/balance
            // block when both apply, so codes 24 and 25 are the ones that remain. Example: variant
            // B with a user id but isCardAllowedAny false skips the first block and is blocked
            // here.
            balance.setOnClickListener(LoggingClickListener(24))
            balanceIcon.setOnClickListener(LoggingClickListener(25))
            // Unlike the other blocked items, balance is recoloured through setTextColor with a
            // resolved colour rather than through ScreenHelpers.setTextColor.
            balance.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.mainMenuBlockedItemColor))


            // When some NFC card mode exists, balance stays visible but blocked; only with none is
            // it hidden.
            if(!FeatureFlags.hasAnyNfcCardMode()) {
                balanceIcon.visibility = View.GONE
                balance.visibility = View.GONE
            }
        }

        // Если FAQ запрещён, блокируем соответствующий пункт меню.
        if (!FeatureFlags.isFeatureAllowed())
        {
            // The FAQ row is governed by isFeatureAllowed; it is blocked always and hidden only in
            // variant B.
            questionIcon.setOnClickListener(LoggingClickListener(26))
            question.setOnClickListener(LoggingClickListener(27))
            ScreenHelpers.setTextColor(R.color.mainMenuBlockedItemColor, question)
            // В варианте Б пункт FAQ скрываем
            if(App.isFlagB) {
                questionIcon.visibility = View.GONE
                question.visibility = View.GONE
            }
        }

        // Если главный экран запрещён, убираем соответствующий пункт меню.
        if (!FeatureFlags.isMainEnabled())
        {
            // Home is only hidden, not recoloured, and its MenuClickListener stays attached to the
            // hidden views.
            homeIcon.visibility = View.GONE
            home.visibility = View.GONE
        }

        // Logged once, after every visibility and listener rule above has been applied.
        Logging.log("Drawer", "update end", false)

        return root
    }

    fun openLink(url: String) {
        try {
            if (url.isNotEmpty()) {
                var internetUrl = url
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    internetUrl = "http://$url"
                }
                val browserIntent = Intent()
                browserIntent.action = Intent.ACTION_VIEW
                browserIntent.data = Uri.parse(internetUrl)
                requireContext().startActivity(browserIntent)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Hides all nine selector frames and then shows the one matching menuId. A value outside
     * 10..18, such as 0, leaves no row highlighted. Calling it again moves the highlight, because
     * every frame is reset first.
     */
    fun selectMenuItem(menuId: Int){

        profileSelector.visibility = View.GONE
        locationSelector.visibility = View.GONE
        historySelector.visibility = View.GONE
        newsSelector.visibility = View.GONE
        questionSelector.visibility = View.GONE
        aboutSelector.visibility = View.GONE
        supportSelector.visibility = View.GONE
        balanceSelector.visibility = View.GONE
        homeSelector.visibility = View.GONE

        when (menuId) {
            SELECT_PROFILE -> profileSelector.visibility = View.VISIBLE
            SELECT_CARD -> balanceSelector.visibility = View.VISIBLE
            SELECT_HISTORY -> historySelector.visibility = View.VISIBLE
            SELECT_LOCATION -> locationSelector.visibility = View.VISIBLE
            SELECT_NEWS -> newsSelector.visibility = View.VISIBLE
            SELECT_FAQ -> questionSelector.visibility = View.VISIBLE
            SELECT_ABOUT -> aboutSelector.visibility = View.VISIBLE
            SELECT_SUPPORT -> supportSelector.visibility = View.VISIBLE
            SELECT_HOME -> homeSelector.visibility = View.VISIBLE



        }

    }

    /**
     * The SELECT_ constants run consecutively from 10 to 18, one per highlightable row;
     * selectedTab and selectMenuItem use these values, not the click-listener codes.
     */
    companion object {
        const val TAG = "DrawerBottomSheetDialogFragment"

        const val SELECT_PROFILE = 10
        const val SELECT_CARD = 11
        const val SELECT_HISTORY = 12
        const val SELECT_LOCATION = 13
        const val SELECT_NEWS = 14
        const val SELECT_FAQ = 15
        const val SELECT_ABOUT = 16
        const val SELECT_SUPPORT = 17
        const val SELECT_HOME = 18

    }
}
