/*
 * Restores a card by PAN after deriving the service's secret key, then checks its status and
 * records the number, resetting the key afterwards and reporting success through result.
 */
package ru.cyvezo.transport

import kotlin.jvm.internal.Ref
import ru.cyvezo.transport.api.models.card.CardIssueOperation

suspend fun cardActivateCoroutine( svc: CardService, pan: String, result: Ref.BooleanRef) {
	val op: CardIssueOperation = try {
		CardService.deriveSecretKey(svc)
		svc.cardWorker.getCardManager()
			.restoreCard(pan, null)
	} catch (e: Exception) {
		try {
			if (svc.isSecretKeyReady) {
				CardService.resetSecretKey(svc)
			}
		} catch (e: Exception) { }
		// On restore failure, result is left untouched and no status check or number update runs.
		return
	}
	
	var activated = false
	try {
		svc.cardWorker.getCardManager().checkCardStatus(op.id)
		svc.virtualCipurseWorker.updateCardNumber(op.id, pan)
		activated = true
	} catch (e: Exception) { }

	try {
		if (svc.isSecretKeyReady) {
			CardService.resetSecretKey(svc)
		}
		result.element = activated
	} catch (e: Exception) { }
}
