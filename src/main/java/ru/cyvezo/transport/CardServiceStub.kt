/*
 * Dispatches Binder calls for the card interface: each numbered transaction reads its arguments
 * from the parcel, runs one suspend operation on the bound CardService through
 * CoroutineUtils.runBlocking, and writes a single int or string reply. Results come back through a
 * Ref holder that the coroutine fills, and a default stays in place when the operation never runs.
 * Status, activation and offer calls, and the auth call once its session checks pass, temporarily
 * point both the persisted settings and SessionStore at the requested region. onTransact is
 * synchronized, so one call's region switch and restore cannot interleave with another's. Each
 * handled numbered call casts this to CardServiceBinder to reach its service.
 */
package ru.cyvezo.transport

import android.content.SharedPreferences
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.RemoteException
import app.coroutines.CoroutineUtils
import kotlin.jvm.internal.Ref
import ru.cyvezo.transport.CardService.CardServiceBinder
import ru.cyvezo.transport.api.models.info.RegionItem
import app.prefs.SessionStore
import app.prefs.SessionStore.SessionManager

abstract class CardServiceStub : Binder(), IInterface {
	companion object {
		const val TRANSACTION_checkAuth = 1
		const val TRANSACTION_cardStatus = 2
		const val TRANSACTION_cardActivate = 3
		const val TRANSACTION_signup = 4
		const val TRANSACTION_signupConfirm = 5
		const val TRANSACTION_offer = 6
	}
	init {
		this.attachInterface(this, "ru.cyvezo.transport.ICardService")
	}
	final override fun asBinder(): IBinder {
		return this
	}

	/**
	 * Writes to the private "settings" preferences with commit, which writes synchronously, so the
	 * value is stored before the operation runs; callers update SessionStore themselves.
	 */
	private fun putRegionGroup(group: Int) {
		val editor: SharedPreferences.Editor = App.appContext().getSharedPreferences("settings", 0).edit()
		editor.putInt("region-group", group)
		editor.commit()
	}

	private fun putRegion(region: Int) {
		val editor: SharedPreferences.Editor = App.appContext().getSharedPreferences("settings", 0).edit()
		editor.putInt("region", region)
		editor.commit()
	}

	// Each call switches to the requested region and restores the previous one afterwards
	@Throws(RemoteException::class)
	@Synchronized
	public final override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
		// The descriptor is enforced only for codes in this range; the descriptor query code
		// handled below lies outside it and is answered without the check.
		if (code >= 1 && code <= 16777215) {
			data.enforceInterface("ru.cyvezo.transport.ICardService")
		}
		when (code) {
			1 -> {
				var regionId = data.readInt()
				var email = data.readString()!!
				val binder = this as CardServiceBinder
				// BooleanRef starts false, so any early exit below replies 0.
				var authorized = Ref.BooleanRef()
				// A userId of 0 triggers loading the profile before the current region and group
				// are captured for restoring.
				if (SessionStore.userId == 0) {
					SessionManager.loadProfile()
				}
				var previousRegion = SessionStore.region
				var previousGroup = SessionStore.regionGroup
				run l2@{
					try {
						if (!SessionManager.hasUserId()) {
							authorized.element = false
							return@l2
						}
						// E-mails differing only in letter case still match; a real mismatch
						// replies 0 without running the check.
						if (SessionManager.getEmail().lowercase() != email.lowercase()) {
							authorized.element = false
							return@l2
						}
					} catch (e: Exception) {
						// A failure while reading the session also leaves the reply at 0.
						return@l2
					}
					val service: CardService = binder.service
					try {
						// The region is switched only when it differs: with previous 5 and
						// requested 7, region 7 is looked up and its id and group are stored, then
						// after the check both are set back to 5 and the saved group.
						if (previousRegion != regionId) {
							// An unknown region id throws into the catch below, skipping the
							// check, so the reply is 0 and no region was changed.
							val item: RegionItem = CardService.findRegionById(service, regionId) ?: throw Exception()
							val itemId: Int = item.id
							val group: Int = item.group
							putRegionGroup(group)
							SessionStore.regionGroup = group
							putRegion(itemId.toInt())
							SessionStore.region = itemId.toInt()
						}
						CoroutineUtils.runBlocking { checkAuthCoroutine(service, authorized) }
						val restoredRegion: Int = previousRegion
						var restoredGroup: Int = previousGroup
						putRegionGroup(restoredGroup)
						SessionStore.regionGroup = restoredGroup
						putRegion(restoredRegion.toInt())
						SessionStore.region = restoredRegion.toInt()
					} catch (e: Exception) {
					}
				}
				val authorizedValue: Boolean = authorized.element
				reply!!.writeNoException()
				reply.writeInt(if (authorizedValue) 1 else 0)
				return true
			}
			2 -> {
				var regionId = data.readInt()
				var number = data.readString()!!
				val binder: CardServiceBinder = this as CardServiceBinder
				val status = Ref.IntRef()
				// Set to -1 so that an unknown region id replies -1 rather than the IntRef default
				// of 0.
				status.element = -1
				if (SessionStore.userId == 0) {
					SessionManager.loadProfile()
				}
				var previousRegion: Int = SessionStore.region
				var previousGroup: Int = SessionStore.regionGroup
				val service: CardService = binder.service
				run l4@{
					if (previousRegion != regionId) {
						var item: RegionItem? = CardService.findRegionById(service, regionId)
						if (item == null) {
							// Nothing was switched yet, so the status lookup and the restore are
							// both skipped.
							return@l4
						}
						val itemId: Int = item.id
						val group: Int = item.group
						putRegionGroup(group)
						SessionStore.regionGroup = group
						putRegion(itemId.toInt())
						SessionStore.region = itemId.toInt()
					}
					// The status is fetched while the requested region is active; the previous
					// region and group are restored after the coroutine returns.
					CoroutineUtils.runBlocking { cardStatusCoroutine(service, number, status) }
					val restoredRegion: Int = previousRegion
					var restoredGroup: Int = previousGroup
					putRegionGroup(restoredGroup)
					SessionStore.regionGroup = restoredGroup
					putRegion(restoredRegion.toInt())
					SessionStore.region = restoredRegion.toInt()
				}
				val statusValue: Int = status.element
				reply!!.writeNoException()
				reply.writeInt(statusValue)
				return true
			}
			3 -> {
				var regionId = data.readInt()
				var number = data.readString()!!
				val binder: CardServiceBinder = this as CardServiceBinder
				val activated = Ref.BooleanRef()
				if (SessionStore.userId == 0) {
					SessionManager.loadProfile()
				}
				var previousRegion: Int = SessionStore.region
				var previousGroup: Int = SessionStore.regionGroup
				val service: CardService = binder.service
				run l5@{
					if (previousRegion != regionId) {
						var item: RegionItem? = CardService.findRegionById(service, regionId)
						if (item == null) {
							// An unknown region id leaves activated false, so the reply is 0.
							return@l5
						}
						val itemId: Int = item.id
						val group: Int = item.group
						putRegionGroup(group)
						SessionStore.regionGroup = group
						putRegion(itemId.toInt())
						SessionStore.region = itemId.toInt()
					}
					// cardActivateCoroutine sets activated only at its end, so any failure inside
					// it keeps the reply at 0.
					CoroutineUtils.runBlocking { cardActivateCoroutine(service, number, activated) }
					val restoredRegion: Int = previousRegion
					var restoredGroup: Int = previousGroup
					putRegionGroup(restoredGroup)
					SessionStore.regionGroup = restoredGroup
					putRegion(restoredRegion.toInt())
					SessionStore.region = restoredRegion.toInt()
				}
				val activatedValue: Boolean = activated.element
				reply!!.writeNoException()
				reply.writeInt(if (activatedValue) 1 else 0)
				return true
			}
			4 -> {
				run {
					// Signup passes the requested region id straight to its coroutine instead of
					// switching the session region, and does not load the profile.
					var regionId = data.readInt()
					var email = data.readString()!!
					val binder = this as CardServiceBinder
					val signedUp: Ref.BooleanRef = Ref.BooleanRef()
					CoroutineUtils.runBlocking { signupCoroutine(binder.service, regionId, email, signedUp) }
					val signedUpValue: Boolean = signedUp.element
					reply!!.writeNoException()
					reply.writeInt(if (signedUpValue) 1 else 0)
					return true
				}
			}
			5 -> {
				run {
					// The leading int is read only to advance the parcel and is discarded.
					data.readInt()
					// The e-mail is read but only the code is sent for confirmation
					val email: String = data.readString()!!
					val confirmationCode: String = data.readString()!!
					val binder = this as CardServiceBinder
					val confirmed: Ref.BooleanRef = Ref.BooleanRef()
					CoroutineUtils.runBlocking { signupConfirmCoroutine(binder.service, confirmationCode, confirmed) }
					val confirmedValue: Boolean = confirmed.element
					reply!!.writeNoException()
					reply.writeInt(if (confirmedValue) 1 else 0)
					return true
				}
			}
			6 -> {
				run {
					var regionId = data.readInt()
					val binder = this as CardServiceBinder
					val offer: Ref.ObjectRef<String> = Ref.ObjectRef<String>()
					// An unknown region id skips the coroutine and replies this initial value.
					offer.element = ""
					if (SessionStore.userId == 0) {
						SessionManager.loadProfile()
					}
					var previousRegion: Int = SessionStore.region
					var previousGroup: Int = SessionStore.regionGroup
					run l6@{
						val service: CardService = binder.service
						if (previousRegion != regionId) {
							val item: RegionItem? = CardService.findRegionById(service, regionId)
							if (item == null) {
								return@l6
							}
							var itemId: Int = item.id
							var group: Int = item.group
							putRegionGroup(group)
							SessionStore.regionGroup = group
							putRegion(itemId.toInt())
							SessionStore.region = itemId.toInt()
						}
						CoroutineUtils.runBlocking { offerCoroutine(service, offer) }
						val restoredRegion: Int = previousRegion
						var restoredGroup: Int = previousGroup
						putRegionGroup(restoredGroup)
						SessionStore.regionGroup = restoredGroup
						putRegion(restoredRegion.toInt())
						SessionStore.region = restoredRegion.toInt()
					}
					val offerValue: String = offer.element
					reply!!.writeNoException()
					// The offer goes back as a string, unlike the int replies of the other calls.
					reply.writeString(offerValue)
					return true
				}
			}
			1598968902 -> {
				run {
					// Replies to the descriptor query with the interface name, without
					// writeNoException.
					reply!!.writeString("ru.cyvezo.transport.ICardService")
					return true
				}
			}
			else -> {
				// Any other code falls through to Binder's default handling.
				return super.onTransact(code, data, reply, flags)
			}
		}
	}
}
