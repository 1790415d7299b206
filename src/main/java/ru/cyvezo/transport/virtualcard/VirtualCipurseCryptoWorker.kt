/*
 * Declares two computations that each combine a vid, a vUID array and a random array into a byte
 * array. In VirtualCipurseCryptoWorkerImpl, calcCP and calcCT differ only in how they interleave
 * vUID with the random bytes before the same keystore-backed AES encryption.
 */
package ru.cyvezo.transport.virtualcard

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

interface VirtualCipurseCryptoWorker {

    /**
     * This list only affects Java callers, who must handle these checked keystore, cipher and
     * provider exceptions.
     */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun calcCP(vid: String, vUID: ByteArray, tR: ByteArray): ByteArray

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Its third parameter is named pR where calcCP names it tR; the implementation requires 22
     * bytes for both.
     */
    fun calcCT(vid: String, vUID: ByteArray, pR: ByteArray): ByteArray

}
