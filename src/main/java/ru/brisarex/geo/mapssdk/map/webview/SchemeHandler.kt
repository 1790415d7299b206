/*
 * Caches marker bitmaps under a hash of their pixels and serves them to the WebView as PNG
 * responses. cacheImage maps a marker id to that hash. Identical images therefore share one bitmap
 * entry, and a count tracks how many cache calls refer to it. release lowers the count and drops
 * the bitmap when the last reference goes. loadImage reads the hash from the URL's first query
 * parameter.
 */
package ru.brisarex.geo.mapssdk.map.webview

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection

class SchemeHandler {
    private val hashByMarkerId = HashMap<String, Int>()
    private val bitmapByHash = HashMap<Int, Bitmap>()
    private val countByHash = HashMap<Int, Int>()

    /**
     * Any exception while reading pixels returns null and leaves all three maps unchanged, because
     * they are only updated after hashing succeeds.
     */
    fun cacheImage(id: String, image: Bitmap): Int? {
        return runCatching {
            val array = IntArray(image.width * image.height)
            image.getPixels(array, 0, image.width, 0, 0, image.width, image.height)

            val hash = array.contentHashCode()
            hash.apply {
                hashByMarkerId[id] = hash
                bitmapByHash[hash] = image
                countByHash[hash] = (countByHash[hash] ?: 0) + 1
            }
        }.getOrNull()
    }

    fun clear() {
        hashByMarkerId.clear()
        bitmapByHash.clear()
        countByHash.clear()
    }

    fun release(id: String) {
        val hash = hashByMarkerId[id] ?: return
        hashByMarkerId.remove(id)

        // the bitmap is dropped once no marker refers to it anymore
        val count = countByHash[hash] ?: 0
        if (count > 1) {
            countByHash[hash] = (countByHash[hash] ?: 0) - 1
        } else {
            countByHash.remove(hash)
            bitmapByHash.remove(hash)
        }
    }

    fun loadImage(url: Uri): WebResourceResponse? =
        runCatching {
            // A missing or non-numeric parameter or an unknown hash throws, and runCatching turns
            // that into a null response.
            val hash = url.getQueryParameter(url.queryParameterNames.first())!!.toInt()
            val bitmap = bitmapByHash[hash]!!
            val bytes = ByteArrayOutputStream()
                .apply { bitmap.compress(Bitmap.CompressFormat.PNG, 100, this) }
                .toByteArray()

            WebResourceResponse(
                "image/png",
                "utf-8",
                HttpURLConnection.HTTP_OK,
                "OK",
                mapOf("Access-Control-Allow-Origin" to "*"),
                ByteArrayInputStream(bytes)
            )
        }.getOrNull()
}
