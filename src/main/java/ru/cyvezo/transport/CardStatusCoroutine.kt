package ru.cyvezo.transport

import app.error.APIException
import kotlin.jvm.internal.Ref

/**
 * Reports the status of the user's virtual card with this number: the server's card status, a
 * server error code, NO_DATA when no such card is on this phone, or EXCEPTION (left unchanged).
 */
suspend fun cardStatusCoroutine(svc: CardService, number: String, result: Ref.IntRef) {
	try {
		CardService.deriveSecretKey(svc)
		val vid = svc.virtualCipurseWorker.findUserCardVidByNumber(number)
		result.element = if (vid == null) {
			Status.NO_DATA
		} else {
			svc.cardWorker.getCardManager().checkCardStatus(vid)
		}
	} catch (e: APIException) {
		result.element = e.statusCode
	} catch (e: Exception) { }

	try {
		if (svc.isSecretKeyReady) {
			CardService.resetSecretKey(svc)
		}
	} catch (e: Exception) { }
}
