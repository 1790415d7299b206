package ru.cyvezo.transport

import androidx.activity.ActivityUtils
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/**
 * Loads the region list into the service. The flag is set only when the list arrived; a failure
 * leaves it false and the old list in place.
 */
class UpdateRegionsCoroutine(
	private val svc: CardService,
	private val updated: Ref.BooleanRef
) : suspend CoroutineScope.() -> Unit {

	override suspend fun invoke(scope: CoroutineScope) {
		try {
			svc.regionsList = svc.cardProvider.getRegions(ActivityUtils.getLanguage())
			updated.element = true
		} catch (e: Exception) { }
	}
}
