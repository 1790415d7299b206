package ru.cyvezo.transport.activity

import androidx.activity.ComponentActivity
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

/**
 * Returns the activity's default creation extras each time it is invoked.
 */
class CreationExtrasProvider2(
    val activity: ComponentActivity
) : Lambda<Any>(0), Function0<Any> {
    override fun invoke(): Any {
        return activity.defaultViewModelCreationExtras
    }
}
