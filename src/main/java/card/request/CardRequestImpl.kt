/*
 * Binds an ApiService to the CardDataRequest contract and adds no members.
 */
package card.request

import ru.cyvezo.transport.api.helpers.ApiService

class CardRequestImpl(private val apiService: ApiService) : CardDataRequest
