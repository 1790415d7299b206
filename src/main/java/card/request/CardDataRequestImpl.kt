/*
 * Binds an ApiService to the CardFieldRequest contract and adds no members.
 */
package card.request

import ru.cyvezo.transport.api.helpers.ApiService

class CardDataRequestImpl(private val apiService: ApiService) : CardFieldRequest
