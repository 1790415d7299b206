package ru.cyvezo.transport

import app.prefs.SessionStore
import kotlin.jvm.internal.Ref
import ru.cyvezo.transport.utils.Settings

/**
 * Signs the e-mail up in the given region. The region stays selected afterwards, because the
 * confirmation that follows carries no region of its own.
 */
suspend fun signupCoroutine(svc: CardService, regionId: Int, email: String, result: Ref.BooleanRef) {
	try {
		val item = CardService.findRegionById(svc, regionId) ?: return
		Settings.SharedPrefs.putInt(item.group, "settings", "region-group")
		SessionStore.regionGroup = item.group
		Settings.SharedPrefs.putInt(item.id, "settings", "region")
		SessionStore.region = item.id
		svc.cardSettings.login(email)
		result.element = true
	} catch (e: Exception) { }
}
