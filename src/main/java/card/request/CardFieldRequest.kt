package card.request

/**
 * The card field request implemented by CardDataRequestImpl. No member is called: no route of
 * ApiService serves card fields yet.
 */
interface CardFieldRequest
