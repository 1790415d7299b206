package app.prefs

import android.content.pm.PackageManager
import java.security.MessageDigest
import ru.cyvezo.transport.App

/**
 * The app's signing-certificate hash sent with signup and login: lowercase hex SHA-256 of the first
 * signer's certificate, "" when the package reports none.
 */
object AppSignature {
    fun computeSignatureHash(): String {
        return try {
            val context = App.getContext()
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            val signer = info.signingInfo?.apkContentsSigners?.firstOrNull() ?: return ""
            MessageDigest.getInstance("SHA-256").digest(signer.toByteArray()).joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            ""
        }
    }
}
