/*
 * Fetches the service list through ServicesHelper, switching to Dispatchers.IO for the call, and
 * turns the response into a plain list. A status the code does not accept is thrown as an
 * APIException carrying that same status, and absent data becomes an empty list.
 */
package repository

import app.error.APIException
import api.helpers.ServicesHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.api.models.service.ServiceItem

class ServicesWorkerImpl(
    private val servicesHelper: ServicesHelper,
) : ServicesWorker {

    override suspend fun getServices(): List<ServiceItem> =
        withContext(Dispatchers.IO) {
            val response = servicesHelper.getServices()

            // Если статус 0 или 7 — OK
            if (response.status != 0 && response.status != 7) {
                throw APIException(response.status)
            }

            // data может быть null или отсутствовать
            return@withContext response.data?.servicesList ?: emptyList()
        }
}
