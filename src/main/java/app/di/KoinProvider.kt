/*
 * Exposes a Koin container that callers resolve dependencies through.
 */
package app.di

import org.koin.core.Koin

interface KoinProvider {

    val koin: Koin

}
