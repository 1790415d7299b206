/*
 * Holds three string keys naming the background, pay and processing card checks.
 */
package cards

object CardsCheckKeys {
    val BACKGROUND_CARDS_CHECK = "background-cards-check"
    val PAY_CARDS_CHECK = "pay-cards-check"
    val PROCESSING_CARDS_CHECK = "processing-cards-check"
}
