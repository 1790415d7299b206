/*
 * A function object that, on each call, reads and returns the wrapped activity's default
 * view-model creation extras.
 */
package ru.cyvezo.transport.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProvider4(private val activity: ComponentActivity) : () -> CreationExtras {

    override fun invoke(): CreationExtras {
        return activity.defaultViewModelCreationExtras
    }

}
