/*
 * Attaches one throwable as suppressed to another through an addSuppressed method looked up by
 * reflection, and supplies a Random from createHandler; both are open for overriding.
 */
package app.throwables

import app.handlers.DefaultHandler
import java.lang.reflect.Method
import kotlin.random.Random

open class ThrowableSuppressor {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // If no matching method was found, the safe call skips the invocation and the exception is
        // not attached.
        SuppressedMethodHolder.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createHandler(): Random {
        return DefaultHandler()
    }

    internal object SuppressedMethodHolder {
        @JvmField
        val addSuppressedMethod: Method? = Throwable::class.java.methods.find { method ->
            method.name == "addSuppressed" && method.parameterTypes.size == 1 && method.parameterTypes[0] == Throwable::class.java
        }

        private val getSuppressedMethod: Method? = Throwable::class.java.methods.find {
            it.name == "getSuppressed"
        }
    }
}
