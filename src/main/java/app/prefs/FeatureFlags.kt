package app.prefs

import ru.cyvezo.transport.api.models.app.AppFeatures
import ru.cyvezo.transport.api.models.card.CardSectorItem

/**
 * Feature set of the current region, as the login reply gives it (AppFeatures). Until a login has
 * given one, every feature is off and every list is empty.
 */
object FeatureFlags {

    var features: AppFeatures? = null

    /** A map of the region is downloaded and has tags. */
    var mapsAllowed = false

    /** The region has news to show. */
    var newsAllowed = false

    private var faqAllowed = false

    /** Number maps that let a card number of an unlisted length pass; no feature turns them on. */
    val standardMap = false
    val innovMap = false

    fun saveFeatures(features: AppFeatures? = this.features) {
        this.features = features
    }

    /** card_mode: 0 by card number, 1 physical card by NFC, 2 virtual card. */
    fun hasCardMode0(): Boolean = features?.cardMode?.contains(0) == true

    fun hasNfcMode1(): Boolean = features?.cardMode?.contains(1) == true

    fun hasNfcMode2(): Boolean = features?.cardMode?.contains(2) == true

    /** A physical card can be used, by number or by NFC. */
    fun hasAnyNfcCardMode(): Boolean = hasCardMode0() || hasNfcMode1()

    /** Any card mode at all, virtual included. */
    fun isCardAllowedAny(): Boolean = !features?.cardMode.isNullOrEmpty()

    /** card_type: 0 MIFARE, 1 CIPURSE. */
    val cardTypes: List<Int>
        get() = features?.cardType ?: emptyList()

    /** Some card technology can be read by NFC. */
    fun isNfcAllowed(): Boolean = cardTypes.isNotEmpty()

    fun getCardSectors(): List<CardSectorItem> = features?.cardSector ?: emptyList()

    /** Allowed card number lengths. */
    val cardNumbers: List<Int>
        get() = features?.cardNumber ?: emptyList()

    /** card_purchase: the payment types a purchase may use. */
    fun isCardPurchase0(): Boolean = features?.cardPurchase?.contains(0) == true

    fun isCardPurchase1(): Boolean = features?.cardPurchase?.contains(1) == true

    fun isCardPurchase2(): Boolean = features?.cardPurchase?.contains(2) == true

    fun hasAnyPurchase(): Boolean = !features?.cardPurchase.isNullOrEmpty()

    /** Payment type of a purchase made without a chosen pay method. */
    val cardPurchaseFlag: Int
        get() = features?.cardPurchase?.firstOrNull() ?: 0

    fun isCardSyncEnabled(): Boolean = features?.cardSync == 1

    fun isMainEnabled(): Boolean = features?.main == 1

    fun isProfileEnabled(): Boolean = features?.profile == 1

    fun isFavoriteListEnabled(): Boolean = features?.favoriteList == 1

    /** There is room for one more favourite card besides the given ones. */
    fun hasFavoriteSpace(cards: List<*>): Boolean = cards.size < (features?.favoriteLimit ?: 0)

    fun isMapsEnabled(): Boolean = features?.maps == 1

    fun isMapsAllowed(): Boolean = isMapsEnabled() && mapsAllowed

    fun isNewsEnabled(): Boolean = features?.news == 1

    fun isNewsAllowed(): Boolean = isNewsEnabled() && newsAllowed

    fun isFaqEnabled(): Boolean = features?.faq == 1

    fun setFaqAllowed(allowed: Boolean) {
        faqAllowed = allowed
    }

    /** The FAQ is on and has entries. */
    fun isFeatureAllowed(): Boolean = isFaqEnabled() && faqAllowed

    fun isFeedbackEnabled(): Boolean = features?.feedback == 1

    fun isServicesEnabled(): Boolean = features?.services == 1

    /** card_issue_purchase: the payment types a virtual card issue may use. */
    fun isCardIssuePurchase0(): Boolean = features?.cardIssuePurchase?.contains(0) == true

    fun isCardIssuePurchase1(): Boolean = features?.cardIssuePurchase?.contains(1) == true

    fun isCardIssueAllowed(): Boolean = !features?.cardIssuePurchase.isNullOrEmpty()

    /** Price of unfreezing a frozen virtual card. */
    fun getUnblockPrice(): Int = features?.cardIssuePrice?.firstOrNull() ?: 0

    /** Price of restoring a virtual card. */
    val cardIssueRestore: Int
        get() = features?.cardIssueRestore ?: 0
}
