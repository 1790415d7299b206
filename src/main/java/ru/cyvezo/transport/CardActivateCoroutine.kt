package ru.cyvezo.transport

import kotlin.jvm.internal.Ref
import ru.cyvezo.transport.api.models.card.CardIssueOperation

suspend fun cardActivateCoroutine( svc: CardService, pan: String, result: Ref.BooleanRef) {
	val op: CardIssueOperation = try {
		CardService.deriveSecretKey(svc)
		svc.getCardWorker().getCardManager()
			.reissueCard(pan, null)
	} catch (e: Exception) {
		return
	}
	
	try {
		svc.getCardWorker().getCardManager().getCardStatus(op.id)
		svc.getVirtualCardManager().updateCardNumber(op.id, pan)
	} catch (e: Exception) { }

	try {
		if (svc.isSecretKeyReady) {
			CardService.resetSecretKey(svc)
		}
		result.element = true
	} catch (e: Exception) { }
}
