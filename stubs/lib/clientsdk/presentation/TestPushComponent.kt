// Stand-in for the VK push SDK's test-push component, which Maven does not serve here: it holds
// the source of the test-push IPC client and the logger.
package clientsdk.presentation

import com.vk.push.common.Logger
import testpush.TestPushIPCClient

class TestPushComponent(
    val subscribeIPCClients: suspend () -> TestPushIPCClient,
    val logger: Logger,
)
