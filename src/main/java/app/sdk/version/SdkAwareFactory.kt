package app.sdk.version

import app.handlers.DefaultHandler
import app.random.ThreadLocalRandomSource
import app.throwables.ThrowableSuppressor
import kotlin.random.Random

public open class SdkAwareFactory : ThrowableSuppressor() {

    /**
     * A null SDK level (for example, when not running on Android) selects ThreadLocalRandomSource.
     * Only levels 1 through 33 get DefaultHandler.
     */
    final override fun createHandler(): Random =
        if (SdkVersion.sdkInt != null && SdkVersion.sdkInt < 34)
            DefaultHandler()
        else
            ThreadLocalRandomSource()

    // Android SDK level read via reflection; null when it can't be read or isn't positive.
    object SdkVersion {

        // This is read once, when SdkVersion is first used. Any reflection failure or non-Int
        // value becomes null.
        val sdkInt: Int? = runCatching {
            Class.forName("android.os.Build\$VERSION")
                .getField("SDK_INT")
                .get(null)
                .let { it as? Int }
        }.getOrNull().let { if (it != null && it > 0) it else null }
    }
}
