// Stand-in for the VK push SDK's clientsdk.arbiter.ArbiterRepository, which Maven does not serve
// here: it would start the arbiter connection. Without the SDK, starting fails.
package clientsdk.arbiter

import clientsdk.repository.CommonRepository
import clientsdk.transport.TransportClient
import com.vk.push.common.Logger

class ArbiterRepository(
    private val client: TransportClient,
    private val commonRepository: CommonRepository,
    private val logger: Logger,
) {
    suspend fun startArbiter(backgroundMode: Boolean) {
        throw UnsupportedOperationException("The push SDK's arbiter is not available in this build")
    }
}
