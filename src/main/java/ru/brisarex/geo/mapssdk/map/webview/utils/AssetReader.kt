/*
 * Loads a whole file from the app's assets as UTF-8 text. Any IOException is reported to the error
 * dispatcher, and an empty string is returned instead.
 */
package ru.brisarex.geo.mapssdk.map.webview.utils

import android.content.Context
import ru.brisarex.geo.data.InternalMapError
import ru.brisarex.geo.mapssdk.error.ErrorDispatcher
import java.io.IOException

internal class AssetReader(
    private val context: Context,
    private val errorDispatcher: ErrorDispatcher,
) {

    /**
     * The buffer is sized from available(). Because a failure also yields an empty string, callers
     * cannot tell a failed read from an empty asset.
     */
    fun readAsset(file: String) = try {
        val inputStream = context.assets.open(file)
        val size = inputStream.available()
        val buffer = ByteArray(size)
        inputStream.read(buffer)
        inputStream.close()
        String(buffer, Charsets.UTF_8)
    } catch (e: IOException) {
        errorDispatcher.reportError(InternalMapError(e))
        e.toString()
        ""
    }
}
