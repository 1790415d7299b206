/*
 * Another Gson type token for a String-to-String HashMap, since generic types are erased at
 * runtime.
 */
package ru.cyvezo.transport.virtualcard

import com.google.gson.reflect.TypeToken

class RestoreCardVidByNumberDataType: TypeToken<HashMap<String, String>>()
