/*
 * Adds a Koin scope alongside the container that implementers already supply.
 */
package app.di

import org.koin.core.scope.Scope

interface KoinScopeProvider : KoinProvider {

    val scope: Scope

}
