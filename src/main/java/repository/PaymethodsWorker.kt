/*
 * Contract for removing a payment method and listing saved ones.
 */
package repository

import ru.cyvezo.transport.api.models.paymethod.PaymethodItem

interface PaymethodsWorker {
    suspend fun removePaymethod(id: Int, token: String)
    suspend fun getPaymethods(): List<PaymethodItem>
}
