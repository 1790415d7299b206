// Stand-in for the VK push SDK's push repository, which Maven does not serve here: it keeps the
// subscription store and the logger it was built with (the app's copy only passes it along).
package clientsdk.repository

import clientsdk.storage.SubscriptionRepository
import com.vk.push.common.Logger

class PushRepository(
    val subscriptionRepository: SubscriptionRepository,
    val logger: Logger,
)
