/*
 * Keeps short-lived promo campaign data taken from an incoming link. applyCampaignFromUri saves
 * the campaign for an "issue" or "topup" action as JSON under "promo-<action>" in the "settings"
 * group, with a 24-hour expiry. loadCampaign returns it while unexpired and deletes it once it has
 * lapsed.
 */
package ru.cyvezo.transport.utils

import android.net.Uri
import com.google.gson.Gson
import ru.cyvezo.transport.App
import java.util.concurrent.TimeUnit

object PromoCampaignHelper {

    private const val ACTION_ISSUE = "issue"
    private const val ACTION_TOPUP = "topup"

    private const val PARAM_ACTION = "action"
    private const val PARAM_CAMPAIGN = "campaign"
    private const val PARAM_REFERRER = "referrer"

    private val TIME_ISSUE = TimeUnit.HOURS.toMillis(24)
    private val TIME_TOPUP = TimeUnit.HOURS.toMillis(24)

    val gson = Gson()

    fun getIssueAction(): String = ACTION_ISSUE
    fun getTopupAction(): String = ACTION_TOPUP

    /**
     * Returns null for a missing or empty entry, for an expired one (which is also removed) and
     * for any parse or storage error.
     */
    fun loadCampaign(action: String): CampaignInfo? {
        return try {
            val json =
                App.state.context.getSharedPreferences("settings", 0)
                    .getString("promo-${action}", "")
            if (!json.isNullOrEmpty()) {
                val info = gson.fromJson(json, CampaignInfo::class.java)
                // An expdate equal to the current time already counts as expired.
                if (info.expdate > System.currentTimeMillis()) {
                    return info
                }
                // remove expired info
                App.state.context.getSharedPreferences("settings", 0).edit().apply {
                    remove("promo-${action}")
                    commit()
                }
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    fun applyCampaignFromUri(uri: Uri?) {
        // Values are lowercased, so action=TopUp&campaign=Spring is stored under "promo-topup"
        // with campaign "spring". A null uri gives a null action and returns here, so uri!! below
        // cannot throw.
        val action = uri?.getQueryParameter(PARAM_ACTION)?.lowercase()
        if (action != ACTION_ISSUE && action != ACTION_TOPUP) {
            return
        }
        val campaign = uri!!.getQueryParameter(PARAM_CAMPAIGN)?.lowercase()
        if (campaign.isNullOrEmpty()) {
            return
        }
        val referrer = uri.getQueryParameter(PARAM_REFERRER)?.lowercase()
        try {
            // Both actions last 86,400,000 ms. A new link for the same action overwrites the
            // earlier entry and restarts the clock.
            val time = when (action) {
                ACTION_ISSUE -> TIME_ISSUE
                ACTION_TOPUP -> TIME_TOPUP
                else -> 0L
            }

            val info = CampaignInfo(
                campaign = campaign,
                referrer = referrer,
                expdate = System.currentTimeMillis() + time
            )
            App.state.context.getSharedPreferences("settings", 0).edit().apply {
                putString("promo-${action}", gson.toJson(info))
                commit()
            }
        } catch (_: Exception) {}
    }

    data class CampaignInfo(
        val campaign: String,
        val referrer: String?,
        val expdate: Long
    )
}
