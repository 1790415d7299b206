/*
 * Gson type token for HashMap<String, String>, the same shape as RemoveRestoreCardInfoDataType.
 */
package ru.cyvezo.transport.virtualcard

import com.google.gson.reflect.TypeToken

class RestoreCardInfoDataType: TypeToken<HashMap<String, String>>()
