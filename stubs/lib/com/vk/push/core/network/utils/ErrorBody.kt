// Stand-in for the VK push SDK's error-body helpers of com.vk.push.core.network.utils, which
// Maven does not serve here: a response body that is a JSON object with an "error" object carries
// the server's error (code, message, status).
package com.vk.push.core.network.utils

import com.vk.push.core.network.model.ResponseError
import org.json.JSONException
import org.json.JSONObject

private const val ERROR_KEY = "error"

internal fun String.hasErrorBody(): Boolean = try {
    JSONObject(this).optJSONObject(ERROR_KEY) != null
} catch (e: JSONException) {
    false
}

internal fun String.parseErrorResponse(): ResponseError {
    val error = JSONObject(this).getJSONObject(ERROR_KEY)
    return ResponseError(
        code = error.optInt("code"),
        message = error.optString("message"),
        status = error.optString("status"),
    )
}
