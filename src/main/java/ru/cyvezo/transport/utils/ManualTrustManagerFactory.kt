package ru.cyvezo.transport.utils

import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory

/**
 * The trust managers the payment and service WebViews use to re-check a certificate the WebView
 * reported as untrusted. The app ships no certificates of its own, so the store is the one the
 * platform gives the app (its network security configuration).
 */
object ManualTrustManagerFactory {

    private var trustStore: TrustManagerFactory? = null

    @JvmStatic
    @Synchronized
    fun getTrustStore(): TrustManagerFactory {
        trustStore?.let { return it }
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        trustStore = factory
        return factory
    }
}
