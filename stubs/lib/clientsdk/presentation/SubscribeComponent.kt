// Stand-in for the VK push SDK's clientsdk.presentation.SubscribeComponent, which Maven does not
// serve here: it holds what the SDK's subscription calls are made from.
package clientsdk.presentation

import clientsdk.arbiter.ArbiterRepository
import clientsdk.repository.CommonRepository
import clientsdk.repository.PushRepository
import clientsdk.transport.TransportClient
import com.vk.push.common.Logger
import dto.SubscribeIPCClientsDto

class SubscribeComponent(
    val cacheRepository: PushRepository,
    val subscribeIPCClients: suspend () -> SubscribeIPCClientsDto,
    val transportClient: TransportClient,
    val commonRepository: CommonRepository,
    val arbiter: ArbiterRepository,
    val logger: Logger,
)
