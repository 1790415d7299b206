package ru.cyvezo.transport

import kotlin.jvm.internal.Ref
import ru.cyvezo.transport.api.models.card.CardIssueOperation

suspend fun cardActivateCoroutine( svc: CardService, pan: String, result: Ref.BooleanRef) {
	val op: CardIssueOperation = try {
		CardService.deriveSecretKey(svc)
		svc.cardWorker.getCardManager()
			.restoreCard(pan, null)
	} catch (e: Exception) {
		return
	}
	
	try {
		svc.cardWorker.getCardManager().checkCardStatus(op.id)
		svc.virtualCipurseWorker.updateCardNumber(op.id, pan)
	} catch (e: Exception) { }

	try {
		if (svc.isSecretKeyReady) {
			CardService.resetSecretKey(svc)
		}
		result.element = true
	} catch (e: Exception) { }
}
