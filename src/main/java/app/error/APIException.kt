/*
 * IOException carrying a status code, logged whenever one is constructed.
 */
package app.error

import app.prefs.Logging
import java.io.IOException

class APIException(val statusCode: Int) : IOException() {

    init {
        Logging.log("APIException", "Status: $statusCode", false)
    }

}
