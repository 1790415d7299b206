/*
 * Empty abstract WebView base for map views, created from a context and layout attributes.
 */
package ru.brisarex.geo.mapssdk.map.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

abstract class MapWebViewBase(
    context: Context,
    attrs: AttributeSet,
) : WebView(context, attrs) {

}
