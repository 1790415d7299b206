/*
 * Gson type token for HashMap<String, String>, matching the other restore-info map tokens.
 */
package ru.cyvezo.transport.virtualcard

import com.google.gson.reflect.TypeToken

class SaveRestoreCardInfoDataType: TypeToken<HashMap<String, String>>()
