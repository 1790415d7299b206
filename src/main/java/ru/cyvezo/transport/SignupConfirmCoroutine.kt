package ru.cyvezo.transport

import kotlin.jvm.internal.Ref

/**
 * Sends the confirmation code of a signup; the session is opened by the same call.
 */
suspend fun signupConfirmCoroutine(svc: CardService, code: String, result: Ref.BooleanRef) {
	try {
		svc.cardSettings.changePassword(code)
		result.element = true
	} catch (e: Exception) { }
}
