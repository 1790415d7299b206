// Stand-in for the VK push SDK's clientsdk.arbiter.WebSocketArbiterUsecase, which Maven does not
// serve here: it would find the arbiter app and bind its IPC clients. Without the SDK there is
// nothing to bind to, so running it fails.
package clientsdk.arbiter

import com.vk.push.common.Logger
import dto.IPCClientsDto

class WebSocketArbiterUsecase(
    private val stateStore: StateStore,
    private val backgroundMode: Boolean,
    private val logger: Logger?,
) : suspend () -> IPCClientsDto {
    override suspend fun invoke(): IPCClientsDto =
        throw UnsupportedOperationException("The push SDK's IPC clients are not available in this build")
}
