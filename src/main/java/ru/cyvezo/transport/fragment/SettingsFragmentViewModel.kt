/*
 * Holds the settings screen's state as LiveData and works out which card actions the screen
 * offers. logout and removeProfile start their work in viewModelScope, which is cancelled when the
 * ViewModel is cleared, and pass this ViewModel to the helpers. updateButtonStates reads the
 * session, the feature flags and the virtual card list at the moment it is called. The caller must
 * run it again whenever any of these change.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ui.LogoutCoroutine
import app.ui.removeProfile
import kotlinx.coroutines.launch

import app.error.ViewModelException

import app.prefs.FeatureFlags
import app.prefs.SessionStore

import ru.cyvezo.transport.WorkerProvider
import ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorker

class SettingsFragmentViewModel(
	val cityExport: WorkerProvider,
	val mVirtualCardWorker: VirtualCipurseCardWorker
): ViewModel()
{
	val profile = MutableLiveData<ViewModelException>()

	val cardNumber = MutableLiveData("")
	val cardTitle = MutableLiveData("")
	val cardHolder = MutableLiveData("")
	val isBiometricEnabled = MutableLiveData(false)
	val isPinEnabled = MutableLiveData(false)
	val isNotificationsEnabled = MutableLiveData(false)
	val isSoundEnabled = MutableLiveData(false)
	val isDarkTheme = MutableLiveData(false)
	val canAddCard = MutableLiveData(false)
	val isVibrationEnabled = MutableLiveData(false)
	val canRemoveCard = MutableLiveData(false)
	val canLinkCard = MutableLiveData(false)
	val isLocationEnabled = MutableLiveData(false)
	val isAutoTopUp = MutableLiveData(false)
	val isHistoryVisible = MutableLiveData(false)
	val isSyncEnabled = MutableLiveData(false)
	val isAnalyticsEnabled = MutableLiveData(false)
	val isCrashReportsEnabled = MutableLiveData(false)

	fun logout() = viewModelScope.launch { LogoutCoroutine(this@SettingsFragmentViewModel).run() }

	fun removeProfile() = viewModelScope.launch { removeProfile(this, this@SettingsFragmentViewModel) }

	fun updateButtonStates(
		isCardNumberEmpty: Boolean
	)
	{
		// In Kotlin && binds tighter than ||, so this reads as: user id AND (((mode0 OR
		// favourites) AND any NFC mode) OR (NFC mode 2 AND (stored cards OR empty number))). For
		// example, with a user id, only NFC mode 2 on, no cards and an empty number, the result is
		// true.
		canLinkCard.value = SessionStore.hasUserId() && ((FeatureFlags.hasCardMode0() || FeatureFlags.isFavoriteListEnabled()) && FeatureFlags.hasAnyNfcCardMode() || FeatureFlags.hasNfcMode2() && (mVirtualCardWorker.getUserCardsList().isNotEmpty() || isCardNumberEmpty))

		// Because of precedence, the last group means mode0 OR (NFC mode 2 AND stored cards). So
		// with mode0 off, adding a card needs at least one stored virtual card.
		canAddCard.value = SessionStore.hasUserId() && FeatureFlags.isFavoriteListEnabled() && FeatureFlags.hasAnyNfcCardMode() && (FeatureFlags.hasCardMode0() || FeatureFlags.hasNfcMode2() && mVirtualCardWorker.getUserCardsList().isNotEmpty())

		// Every condition here must hold. The card list is read again on each use, up to three
		// times per call.
		canRemoveCard.value = SessionStore.hasUserId() && FeatureFlags.hasCardMode0() && FeatureFlags.hasNfcMode2() && (mVirtualCardWorker.getUserCardsList().isNotEmpty() || isCardNumberEmpty) && FeatureFlags.hasAnyNfcCardMode()
	}
}
