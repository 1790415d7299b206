package ru.cyvezo.transport

import kotlin.jvm.internal.Ref

/**
 * Fills in the offer's address for the current region; any failure leaves the result as it was.
 */
suspend fun offerCoroutine(svc: CardService, result: Ref.ObjectRef<String>) {
	try {
		val response = svc.cardRepository.getOffer()
		if (response.status == 0) {
			result.element = response.data!!.url
		}
	} catch (e: Exception) { }
}
