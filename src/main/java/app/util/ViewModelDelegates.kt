/*
 * Gathers static helpers, exposed to Java through @JvmStatic and @JvmField: lazy ViewModel
 * creation, running Callables on a Room transaction dispatcher, a truncated SHA-256, JPEG
 * preparation, NFC mode settings, a Preferences DataStore delegate and a cancellable continuation
 * resume. Images go through decode, then scaleDownBitmap, then rotateByExif (which calls
 * openExifInterface), then a quality loop until the JPEG is under 1048576 bytes. updateNfcSettings
 * writes the "mifare" and "nfc" keys of the "settings" preferences file, and getNfcSetting reads
 * "nfc" back from that same file. The file-level suppressions let the code reach internal
 * kotlinx.coroutines members that resumeCancellableWith uses.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PROPERTY_TYPE")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)
package app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.nfc.NfcManager
import android.os.Build
import android.os.CancellationSignal
import android.provider.MediaStore
import android.view.View

import androidx.activity.RoomDispatchers
import androidx.core.view.ComponentEntryPoint0
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.room.RoomDatabase
import androidx.room.TransactionElement


import handling.ExceptionHandler
import handling.HandledException

import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.CompletedWithCancellation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MODE_CANCELLABLE
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ThreadLocalEventLoop
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.NO_THREAD_ELEMENTS
import kotlinx.coroutines.internal.Symbol
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.updateUndispatchedCompletion
import kotlinx.coroutines.withContext

import nfc.NfcState

import ru.cyvezo.transport.App

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.Callable

import kotlin.coroutines.Continuation
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.reflect.KClass

/**
 * Singleton that holds every helper; as ExceptionHandler it rethrows whatever it is handed, and
 * its view and finish callbacks do nothing.
 */
object ViewModelDelegates : ExceptionHandler, ComponentEntryPoint0 {

    @JvmField
    var counter = 0

    /**
     * Only wraps the producers in a ViewModelLazy; store, factory and extras are produced when the
     * value is first read. The constructor takes factoryProducer before extrasProducer, unlike
     * this parameter list.
     */
    @JvmStatic
    fun <VM : ViewModel> Fragment.createViewModelFactory(
        viewModelClass: KClass<VM>,
        storeProducer: () -> ViewModelStore,
        extrasProducer: () -> CreationExtras,
        factoryProducer: () -> ViewModelProvider.Factory,
    ): ViewModelLazy<VM> = ViewModelLazy(viewModelClass, storeProducer, factoryProducer, extrasProducer)

    @JvmField
    val undefinedMarker = Symbol("UNDEFINED")
    @JvmField
    val reusableClaimed = Symbol("REUSABLE_CLAIMED")

    /**
     * Forces the lazy value and casts it, so a value that is not a ViewModelStoreOwner throws
     * ClassCastException.
     */
    @JvmStatic
    fun unwrapViewModel(e: Lazy<*>): ViewModelStoreOwner = e.value as ViewModelStoreOwner

    @JvmStatic
    suspend fun <R> RoomDatabase.executeInTransaction(
        signal: CancellationSignal,
        callable: Callable<R>,
    ): R {        // fast path
        // Inside a transaction on an open database, the callable runs on the calling thread and
        // joins that transaction, blocking the coroutine instead of suspending it.
        if (isOpen && inTransaction()) {
            return callable.call()
        }

        val element = coroutineContext[TransactionElement]
        // use the transaction dispatcher of the calling context, if there is one
        val dispatchContext = element?.transactionDispatcher ?: RoomDispatchers.transactionDispatcher(this)

        // The work is launched in GlobalScope, so it is not a child of the caller's job;
        // cancellation reaches it only through invokeOnCancellation, which cancels the signal for
        // any query watching it and cancels the launched job.
        return suspendCancellableCoroutine { continuation ->
            val job = GlobalScope.launch(dispatchContext) {
                try {
                    val result = callable.call()
                    continuation.resume(result)
                } catch (exception: Throwable) {
                    // Any Throwable from the callable, including errors, is passed on to the
                    // suspended caller instead of escaping the launched coroutine.
                    continuation.resumeWithException(exception)
                }
            }
            continuation.invokeOnCancellation {
                signal.cancel()
                job.cancel()
            }
        }
    }

    /**
     * Picks the dispatcher the same way as executeInTransaction, but withContext keeps the work a
     * child of the caller, so the caller's cancellation reaches it without a CancellationSignal.
     */
    @JvmStatic
    suspend fun <R> RoomDatabase.executeInTransactionSuspend(
        callable: Callable<R>,
    ): R {
        // fast path
        if (isOpen && inTransaction()) {
            return callable.call()
        }

        val element = coroutineContext[TransactionElement]
        // use the transaction dispatcher of the calling context, if there is one
        val dispatchContext = element?.transactionDispatcher ?: RoomDispatchers.transactionDispatcher(this)

        return withContext(dispatchContext) {
            callable.call()
        }
    }

    /**
     * SHA-256 of the data (via the "SC" provider), cut to its first 16 bytes.
     */
    @JvmStatic
    fun sha256Truncated(byers:ByteArray):ByteArray{
        // Holds bytes 0 to 15 of the 32-byte digest; getInstance throws NoSuchProviderException
        // when the named provider is not registered.
        val check = ByteArray(16)
        val md: MessageDigest = MessageDigest.getInstance("SHA-256","SC")
        md.update(byers)
        val hash:ByteArray = md.digest()
        System.arraycopy(hash, 0, check, 0, check.size)
        return check
    }

    @JvmStatic
    fun openExifInterface(context: Context, uri: Uri): ExifInterface? {
        return try {

            val uriStr = uri.toString()
            if (uriStr.startsWith("file://")) {
                val filePath = uri.path ?: return null
                ExifInterface(filePath)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && uriStr.startsWith("content://")) {
                // A null stream from the resolver throws NullPointerException here, which the
                // IOException catch does not cover.
                val `is` = context.contentResolver.openInputStream(uri)!!
                `is`.use { ExifInterface(it) }
            } else null
        } catch (e:IOException) {
            e.printStackTrace()
            null
        }
    }

    @JvmStatic
    fun compressBitmapFile(
        path:String,
        context: Context,
        uri: Uri?,
    ): ByteArray? {

        // Any exception at any step, including a failed decode that leaves bitmap null, ends in
        // the empty catch and returns null.
        var rVal:ByteArray? = null
        try {

            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)

            options.inJustDecodeBounds = false
            options.inPreferredConfig = Bitmap.Config.ARGB_8888

            val bitmap = BitmapFactory.decodeFile(path, options)

            val scaledBitmap = scaleDownBitmap(bitmap)

            val rotatedBitmap = rotateByExif(scaledBitmap,context,uri)

            // Each pass lowers quality by 5 after measuring, so if the pass at 90 is the first
            // under 1048576 bytes, the loop ends with quality 85 and the returned JPEG is encoded
            // at 85.
            var quality = 100
            var streamLength: Int
            do {
                val stream = ByteArrayOutputStream()
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
                val byteArray: ByteArray = stream.toByteArray()
                streamLength = byteArray.size
                quality -= 5
            } while (streamLength >= 1048576)

            ByteArrayOutputStream().also {
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, it)
                rVal = it.toByteArray()
                it.close()
            }

        } catch (_:java.lang.Exception) {
        }
        return rVal
    }

    @JvmStatic
    @Throws(IOException::class)
    fun compressImageUri(
        context: Context,
        imageUri: Uri?,
    ): ByteArray? {
        // These options are never passed to a decoder below, so they do not affect the result.
        val options: BitmapFactory.Options = BitmapFactory.Options()
        options.inJustDecodeBounds = true

        // Opening and closing the stream makes a missing or unreadable URI throw from the resolver
        // before any decoding; a null imageUri throws NullPointerException.
        context.contentResolver.openInputStream(imageUri!!)!!.close()

        options.inJustDecodeBounds = false
        options.inPreferredConfig = Bitmap.Config.ARGB_8888

        // Below API 28 the MediaStore call decodes; from 28 ImageDecoder does. No EXIF rotation is
        // applied on this path.
        var bmpPic:Bitmap = if(Build.VERSION.SDK_INT < 28) {
            MediaStore.Images.Media.getBitmap(
                context.contentResolver,
                imageUri
            )
        }
        else {
            val source = ImageDecoder.createSource(context.contentResolver, imageUri)
            ImageDecoder.decodeBitmap(source)
        }

        bmpPic = scaleDownBitmap(bmpPic)

        var streamLength: Int
        var compressQuality = 100
        // Same quality search as compressBitmapFile: the final encode uses the quality 5 below the
        // last measured pass.
        do {
            val bmpStream = ByteArrayOutputStream()
            bmpPic.compress(Bitmap.CompressFormat.JPEG, compressQuality, bmpStream)
            val bmpPicByteArray = bmpStream.toByteArray()
            streamLength = bmpPicByteArray.size
            compressQuality -= 5
        } while (streamLength >= 1048576)

        var rVal: ByteArray? = null
        try {
            val stream = ByteArrayOutputStream()
            bmpPic.compress(Bitmap.CompressFormat.JPEG, compressQuality, stream)
            val byteArray: ByteArray = stream.toByteArray()
            rVal = byteArray
            stream.close()
        } catch (_: Exception) {
        }

        return rVal
    }

    @JvmStatic
    fun rotateByExif(bitmap: Bitmap, context: Context?, uri: Uri?): Bitmap {
        // No EXIF data, an orientation other than the four listed, or an exception gives 0f, and
        // the bitmap is returned untouched.
        val rotationAmount: Float = try {
            // A null context or uri throws NullPointerException inside the try, so it also ends as
            // 0f.
            openExifInterface(context!!, uri!!)?.let { exif ->
                when (exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED
                )) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_NORMAL -> 0f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            } ?: 0f
        } catch (e: Exception) {
            e.printStackTrace()
            0f
        }

        if (rotationAmount != 0f) {
            val matrix = Matrix().apply {
                postRotate(rotationAmount)
            }

            // With filtering on, the rotated copy swaps width and height for 90 and 270. The
            // source is recycled, so a caller must use only the returned bitmap after a rotation.
            return Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.width,
                bitmap.height,
                matrix,
                true
            ).also {
                bitmap.recycle()
            }
        }

        return bitmap
    }

    @JvmStatic
    fun scaleDownBitmap(bitmap: Bitmap): Bitmap {
        // Scales so the longer side becomes 1280 px, keeping the aspect ratio; smaller images are
        // enlarged. Example: 4000x3000 gives factor 0.32 and 1280x960, while 640x480 gives factor
        // 2 and also 1280x960.
        val scaleFactor: Float = 1280f / Math.max(bitmap.width, bitmap.height)
        return Bitmap.createScaledBitmap(
            bitmap,
            Math.round(bitmap.width * scaleFactor),
            Math.round(bitmap.height * scaleFactor),
            true
        )
    }

    @JvmStatic
    fun updateNfcSettings(apiVersionCode: Int) {
        // The mode below is 0 without an NFC adapter, 1 with one, and 2 with one when the stored
        // "mifare" value is positive. Example: apiVersionCode 3 on an NFC device gives 2;
        // apiVersionCode 0 gives 1.
        App.getAppContext().getSharedPreferences("settings", 0).edit().putInt("mifare", apiVersionCode).apply()

        // Проверяем, поддерживает ли устройство NFC
        val nfcAdapter = try {
            // A failed service lookup or cast is treated the same as a device without NFC.
            val nfcManager = App.getAppContext().getSystemService(Context.NFC_SERVICE) as NfcManager
            nfcManager.defaultAdapter
        } catch (_: Exception) {
            null
        }

        val isDeviceSupportNfc = nfcAdapter != null

        var setting = if(isDeviceSupportNfc) 1 else 0

        if(isDeviceSupportNfc) {
            // Reads back the value written above; apply() updates the in-memory preferences at
            // once, so the new value is visible here before it reaches disk.
            val isMifareApi = App.getAppContext().getSharedPreferences("settings", 0).getInt("mifare", 0) > 0
            if(isMifareApi) {
                setting = 2
            }
        }

        // getNfcSetting falls back to the device default when "nfc" is unset, so a first run whose
        // mode equals that default writes nothing.
        val ver = getNfcSetting()
        if(setting != ver)
        {
            // Only a changed mode is stored, and only then are NfcState.location and time cleared.
            App.getAppContext().getSharedPreferences("settings", 0).edit().putInt("nfc", setting).apply()
            NfcState.location = null
            NfcState.time = null
        }
    }

    @JvmStatic
    fun getNfcSetting(): Int {
        // Проверяем, поддерживает ли устройство NFC
        val nfcAdapter = try {
            val nfcManager = App.getAppContext().getSystemService(Context.NFC_SERVICE) as NfcManager
            nfcManager.defaultAdapter
        } catch (_: Exception) {
            null
        }
        val isDeviceSupportNfc = nfcAdapter != null

        // the stored value wins; without one, 1 if the device has NFC, else 0
        val setting = if(isDeviceSupportNfc) 1 else 0
        // The stored value can be 2 only if updateNfcSettings wrote it; the fallback is never 2.
        return App.getAppContext().getSharedPreferences("settings", 0).getInt("nfc", setting)
    }

    /**
     * Returns a property delegate that creates its DataStore on first access for a Context.
     * DataStore allows one active instance per file, so each name should be bound to one delegate.
     * The default scope uses IO with a SupervisorJob, so one failed child does not cancel the
     * others.
     */
    @JvmStatic
    fun createDataStore(
        name: String,
        produceMigrations: (Context) -> List<androidx.datastore.core.DataMigration<androidx.datastore.preferences.core.Preferences>> = { listOf() },
        scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
    ): kotlin.properties.ReadOnlyProperty<Context, androidx.datastore.core.DataStore<androidx.datastore.preferences.core.Preferences>> =
        androidx.datastore.preferences.preferencesDataStore(name, null, produceMigrations, scope)

    /**
     * Resumes the continuation; a dispatched continuation is only dispatched when its
     * dispatcher needs it, otherwise it runs right here inside the unconfined event loop.
     */
    @JvmStatic
    fun <T> Continuation<T>.resumeCancellableWith(result: Result<T>, onCancellation: ((Throwable) -> Unit)?) {
        if (this is DispatchedContinuation) {
            val exception = result.exceptionOrNull()
            // On success with an onCancellation handler, the value is wrapped in
            // CompletedWithCancellation so the handler can receive it if cancellation drops it; a
            // failure becomes CompletedExceptionally.
            val state: Any? = if (exception == null) {
                if (onCancellation != null) CompletedWithCancellation(result.getOrNull(), onCancellation) else result.getOrNull()
            } else {
                CompletedExceptionally(exception, false)
            }
            val delegate = continuation
            // The state and MODE_CANCELLABLE are stored on the continuation before dispatch
            // because the dispatched run reads them from there.
            if (dispatcher.isDispatchNeeded(context)) {
                _state = state
                resumeMode = MODE_CANCELLABLE
                dispatcher.dispatch(context, this)
            } else {
                val eventLoop = ThreadLocalEventLoop.eventLoop
                // Already inside an unconfined loop, the resume is queued instead of run at once,
                // so nested resumes do not deepen the stack.
                if (eventLoop.isUnconfinedLoopActive) {
                    _state = state
                    resumeMode = MODE_CANCELLABLE
                    eventLoop.dispatchUnconfined(this)
                } else {
                    // Marks the loop active so resumes started during this one are queued; the
                    // matching decrement is in finally.
                    eventLoop.incrementUseCount(true)
                    try {
                        var cancelled = false
                        val job = context[Job]
                        // An inactive Job means the coroutine was cancelled: the resume fails with
                        // the job's CancellationException, and cancelCompletedResult lets an
                        // onCancellation handler see the dropped value.
                        if (job != null && !job.isActive) {
                            val cause = job.getCancellationException()
                            cancelCompletedResult(state, cause)
                            resumeWith(Result.failure(cause))
                            cancelled = true
                        }
                        if (!cancelled) {
                            val delegateContext = delegate.context
                            // Installs the delegate's thread-context elements for the direct
                            // resume; finally restores the old values unless an undispatched
                            // completion still needs them.
                            val oldValue = updateThreadContext(delegateContext, countOrElement)
                            val undispatchedCompletion = if (oldValue !== NO_THREAD_ELEMENTS) {
                                delegate.updateUndispatchedCompletion(delegateContext, oldValue)
                            } else {
                                null
                            }
                            try {
                                delegate.resumeWith(result)
                            } finally {
                                if (undispatchedCompletion === null || undispatchedCompletion.clearThreadContext()) {
                                    restoreThreadContext(delegateContext, oldValue)
                                }
                            }
                        }
                        // Drains resumes queued while this one ran before the loop's use count is
                        // released.
                        while (eventLoop.processUnconfinedEvent()) {}
                    } catch (e: Throwable) {
                        // Throwables from the direct resume or the drained events go to
                        // handleFatalException instead of the caller.
                        handleFatalException(e, null)
                    } finally {
                        eventLoop.decrementUseCount(true)
                    }
                }
            }
        } else {
            // A plain continuation resumes directly, and onCancellation is ignored for it.
            resumeWith(result)
        }
    }

    override fun onViewEvent(view: View) {}

    /**
     * Rethrows every HandledException unchanged, so the declared Any result is never returned.
     */
    override fun handle(exception: HandledException): Any {
        throw exception
    }

    override fun onFinished() {}

}
