package app.push

import android.content.Context
import com.vk.push.common.Logger

class ClientServiceStarter(val context:Context?, logger: Logger, variant: Int) {
    // Variant 1 tags the logger with this class's name; any other variant keeps it as given
    val logger: Logger = if (variant != 1) logger else logger.createLogger("ClientServiceStarter")
}
