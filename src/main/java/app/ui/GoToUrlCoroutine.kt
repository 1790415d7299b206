package app.ui

/**
 * Loads a non-null URL into the fragment's WebView and ignores any exception.
 */
fun goToUrlCoroutine(url: String?, fragment: WebServiceFragment) {
    try {
        url?.let { fragment.webView.loadUrl(it) }
    } catch (_: Exception) {
    }
}
