package ru.cyvezo.transport

import kotlin.jvm.internal.Ref

/**
 * The account counts as authorized only when the session check against the server succeeds.
 */
suspend fun checkAuthCoroutine(svc: CardService, result: Ref.BooleanRef) {
	try {
		svc.cardSettings.checkSession()
		result.element = true
	} catch (e: Exception) { }
}
