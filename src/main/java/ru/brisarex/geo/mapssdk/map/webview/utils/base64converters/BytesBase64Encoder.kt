/*
 * Encodes a byte array as one-line Base64 text with no line breaks.
 */
package ru.brisarex.geo.mapssdk.map.webview.utils.base64converters

import android.util.Base64

internal class BytesBase64Encoder {
    fun encodeBase64(byteArray: ByteArray): String =
        Base64.encodeToString(byteArray, Base64.NO_WRAP)
}
