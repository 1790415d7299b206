/*
 * Implements PaymethodsWorker on top of PaymethodsHelper. Each helper call runs on the IO
 * dispatcher. A status the method does not accept is thrown as APIException with that status.
 */
package repository

import api.helpers.PaymethodsHelper
import app.error.APIException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import ru.cyvezo.transport.api.models.paymethod.PaymethodsListResponseData

class PaymethodsWorkerImpl(
  private val paymethodsHelper: PaymethodsHelper,
): PaymethodsWorker {
  override suspend fun removePaymethod(id: Int, token: String) = withContext(Dispatchers.IO) {
    val response = paymethodsHelper.removePaymethod(id, token)

    if (response.status != 0) {
      throw APIException(response.status)
    }
  }

  override suspend fun getPaymethods() : List<PaymethodItem> = withContext(Dispatchers.IO) {
    val response = paymethodsHelper.getPaymethodsList()

    // Status 7 is accepted alongside 0 and goes on to read whatever data came back.
    if (response.status != 0 && response.status != 7) {
      throw APIException(response.status)
    }

    // Missing data or list gives an empty list. Names are uppercased and each X masked, so
    // "xxxx1234" becomes "****1234".
    return@withContext (response.data as PaymethodsListResponseData?)
      ?.paymethods
      ?.map { PaymethodItem(it.id, it.type, it.name!!.toUpperCase().replace("X", "*"), it.expdate) }
      ?: listOf<PaymethodItem>()
  }
}
