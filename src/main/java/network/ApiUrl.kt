package network

import android.content.Context
import ru.cyvezo.transport.R

/**
 * The server's base URL (ends with "/"): the system property "api.url" when it is set (the tests
 * and the start command point it at the server stand-in), else the resource api_url.
 */
object ApiUrl {
    fun get(context: Context): String = System.getProperty("api.url") ?: context.getString(R.string.api_url)
}
