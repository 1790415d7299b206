/*
 * Maps every element of a JSON array through transform into a read-only list; getJSONObject throws
 * if an element is not an object.
 */
package com.vk.push.core.network.utils

import okhttp3.internal.toImmutableList
import org.json.JSONArray
import org.json.JSONObject

internal inline fun <T> JSONArray.map(transform: (JSONObject) -> T): List<T> {
    val list = ArrayList<T>(length())
    for (index in 0 until length()) {
        val item = getJSONObject(index)
        list += transform(item)
    }
    return list.toImmutableList()
}
