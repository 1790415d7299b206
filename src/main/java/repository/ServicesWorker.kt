/*
 * Declares a suspending fetch of the service list as ServiceItem values.
 */
package repository

import ru.cyvezo.transport.api.models.service.ServiceItem

interface ServicesWorker {
    // Сервисы
    suspend fun getServices() : List<ServiceItem>
}
