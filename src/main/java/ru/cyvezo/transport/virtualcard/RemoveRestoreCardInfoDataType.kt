/*
 * Gson type token letting a String-to-String HashMap deserialize with its key and value types.
 */
package ru.cyvezo.transport.virtualcard

import com.google.gson.reflect.TypeToken

class RemoveRestoreCardInfoDataType: TypeToken<HashMap<String, String>>()
