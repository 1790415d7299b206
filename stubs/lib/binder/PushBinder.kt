// Stand-in for the VK push SDK's binder.PushBinder, which Maven does not serve here: the binder
// handed to clients bound to the messaging service, giving them the service.
package binder

import android.os.Binder
import ru.rustore.sdk.pushclient.messaging.PushMessagingService

class PushBinder(val service: PushMessagingService) : Binder()
