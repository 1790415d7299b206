/*
 * Gson type token that keeps the nullable List<CardProfileColorChain?> element type at runtime.
 */
package ru.cyvezo.transport.virtualcard

import com.google.gson.reflect.TypeToken

class ColorIdListType: TypeToken<List<CardProfileColorChain?>?>()
