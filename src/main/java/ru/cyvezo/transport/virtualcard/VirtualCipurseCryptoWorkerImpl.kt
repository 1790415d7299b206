/*
 * Builds a 32-byte block from a 10-byte vUID and 22 random bytes, then encrypts it with an AES key
 * held in the Android keystore for the given vid. calcCP feeds pMix and calcCT feeds tMix, and
 * both pass the mixed block to dataEnc. dataEnc hashes the vid to find the key alias, so a key
 * must already exist under that alias; nothing here creates one. No state is kept between calls.
 */
package ru.cyvezo.transport.virtualcard

import app.prefs.CryptoUtils2
import app.prefs.HexUtils
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

class VirtualCipurseCryptoWorkerImpl : VirtualCipurseCryptoWorker {

    /**
     * The alias is the hex SHA-256 of the vid bytes plus the -PROCESSING suffix; if the keystore
     * has no key under it, getKey yields null and the SecretKey cast throws.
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
    private fun dataEnc(vid: String, data: ByteArray): ByteArray {
        val vidBa = CryptoUtils2.toBytes(vid)
        // Uses the provider registered as SC; if it is not installed, this throws
        // NoSuchProviderException.
        val md = MessageDigest.getInstance("SHA-256", "SC")
        md.update(vidBa)
        val vidhash: ByteArray = md.digest()
        val vidhashHex = HexUtils.toHex(vidhash)
        val alias = "$vidhashHex-PROCESSING"
        val ks = KeyStore.getInstance("AndroidKeyStore")
        // AndroidKeyStore must be loaded, here with a null parameter, before getKey, or KeyStore
        // methods throw KeyStoreException.
        ks.load(null)

        // NoPadding needs input made of whole 16-byte AES blocks; both mixes give 32 bytes, which
        // is two blocks, while any other length throws IllegalBlockSizeException.
        val c = Cipher.getInstance("AES/CBC/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, ks.getKey(alias, null) as SecretKey, IvParameterSpec(
            CryptoUtils2.hexToBytes("00000000000000000000000000000000")))
        val cryptRes = c.doFinal(data)
        return cryptRes
    }

    // Two random bytes, then one vUID byte taken from its end, ten times; the last two random bytes close the block.
    private fun pMix(vUID: ByteArray, pR: ByteArray): ByteArray {
        // Ten loop rounds use 20 random bytes and all 10 vUID bytes, then 2 more random bytes
        // follow: 22 + 10 = 32 output bytes, which is why the sizes are fixed.
        if (vUID.size != 10 || pR.size != 22) throw Exception()
        val cP = ByteArray(32)
        var cpIndex = 0
        var pRIndex = 0
        var vUIDIndex = 9
        while (vUIDIndex > -1) {
            cP[cpIndex++] = pR[pRIndex++]
            cP[cpIndex++] = pR[pRIndex++]
            cP[cpIndex++] = vUID[vUIDIndex--]
        }
        // Here pRIndex is 20, so cP[30] = pR[20] and cP[31] = pR[21]; vUID[9] sits at cP[2] and
        // vUID[0] at cP[29].
        cP[cpIndex++] = pR[pRIndex++]
        cP[cpIndex++] = pR[pRIndex++]

        return cP
    }

    // Two random bytes taken from its end, then one vUID byte from its start, ten times; the remaining two random bytes close the block.
    private fun tMix(vUID: ByteArray, pR: ByteArray): ByteArray {
        if (vUID.size != 10 || pR.size != 22) throw Exception()
        val cT = ByteArray(32)
        var cpIndex = 0
        var pRIndex = 21
        var vUIDIndex = 0
        while (vUIDIndex < 10) {
            cT[cpIndex++] = pR[pRIndex--]
            cT[cpIndex++] = pR[pRIndex--]
            cT[cpIndex++] = vUID[vUIDIndex++]
        }
        // The loop leaves pRIndex at 1, so cT[30] = pR[1] and cT[31] = pR[0]; vUID[0] went to
        // cT[2] and vUID[9] to cT[29].
        cT[cpIndex++] = pR[pRIndex--]
        cT[cpIndex] = pR[pRIndex]

        return cT
    }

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
    override fun calcCP(vid: String, vUID: ByteArray, tR: ByteArray): ByteArray {
        val cP = pMix(vUID, tR)
        return dataEnc(vid, cP)
    }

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
    override fun calcCT(vid: String, vUID: ByteArray, pR: ByteArray): ByteArray {
        val cT = tMix(vUID, pR)
        return dataEnc(vid, cT)
    }

}
