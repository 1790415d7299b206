/*
 * Gson type token for the same nullable CardProfileColorChain list shape as ColorIdListType.
 */
package ru.cyvezo.transport.virtualcard

import com.google.gson.reflect.TypeToken

class ProfileColorsIdsCurrentListType: TypeToken<List<CardProfileColorChain?>?>()
