package card.request

/**
 * The card data request implemented by CardRequestImpl. No member is called: no route of
 * ApiService serves card data yet.
 */
interface CardDataRequest
