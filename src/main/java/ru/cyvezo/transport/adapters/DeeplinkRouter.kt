/*
 * Turns a deeplink string into navigation on NewMainActivity. process checks the link for fixed
 * path fragments with contains, in a set order, so the first fragment found decides the route even
 * when later ones also appear. Most routes are gated by FeatureFlags or by whether the session has
 * a user id. The result is true only when a navigation call was made, and false when a gate fails
 * or nothing matches.
 */
package ru.cyvezo.transport.adapters

import androidx.annotation.Keep
import app.util.ScreenHelpers
import app.prefs.FeatureFlags
import app.prefs.SessionStore
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.utils.SettingsKeys

@Keep
object DeeplinkRouter {
    /**
     * Tests only the start of the link, so the rest of it does not affect the result.
     */
    fun isInnerDeeplink(url: String): Boolean {
        return url.startsWith("transpay-55") ||
            url.startsWith("transpay-55")
    }

    // The services flag is queried, but the result is always false.
    fun isServiceDeeplink(url: String): Boolean {
        FeatureFlags.isServicesEnabled()
        return false
    }

    fun process(deeplink: String, activity: NewMainActivity): Boolean {
        if (deeplink.contains("://main")) {
            if (FeatureFlags.isMainEnabled()) {
                activity.selectHomeTab()
                return true
            }
            return false
        }
        if (deeplink.contains("://balance")) {
            if (FeatureFlags.isCardAllowedAny()) {
                activity.goToCardOrHome()
                return true
            }
            return false
        }
        if (deeplink.contains("://virtual/issue")) {
            if (FeatureFlags.hasNfcMode2() && FeatureFlags.isCardIssueAllowed()) {
                // Looks up the stored virtual card group name for the session's current region
                // group and region.
                val vgroupName = ScreenHelpers.preferenceString(
                    SettingsKeys.getRegionalVCardGroupName(
                        SessionStore.SessionManager.regionGroup,
                        SessionStore.SessionManager.region
                    ),
                    0,
                    "virtual-card-user-set",
                    null
                )
                val matches = vgroupName?.split("|") ?: emptyList()
                // Splitting a non-null string always yields at least one element, so this branch
                // runs only when the lookup returned null.
                if (matches.isEmpty()) {
                    activity.goToHomeFragment(true)
                    return true
                }
                // When a group is stored, the card tab opens with a last argument of true; this is
                // the only difference from the "://virtual/list" route, which passes false.
                NewMainActivity.openCardTab(null, null, activity, true)
                return true
            }
            return false
        }
        if (deeplink.contains("://virtual/list")) {
            if (FeatureFlags.hasNfcMode2()) {
                NewMainActivity.openCardTab(null, null, activity, false)
                return true
            }
            return false
        }
        if (deeplink.contains("://history")) {
            // History needs a user id, card mode 0 or NFC mode 1, and NFC allowed; for example,
            // card mode 0 on with NFC disallowed returns false.
            if (!SessionStore.SessionManager.hasUserId()) return false
            if ((!FeatureFlags.hasCardMode0() && !FeatureFlags.hasNfcMode1()) || !FeatureFlags.isNfcAllowed()) {
                return false
            }
            activity.goToCardOrHome()
            return true
        }
        if (deeplink.contains("://maps")) {
            if (FeatureFlags.isMapsAllowed()) {
                activity.selectMapTab()
                return true
            }
            return false
        }
        if (deeplink.contains("://news")) {
            if (FeatureFlags.isNewsAllowed()) {
                activity.handleDrawerItem(14)
                return true
            }
            return false
        }
        if (deeplink.contains("://faq")) {
            if (FeatureFlags.isFeatureAllowed()) {
                activity.handleDrawerItem(15)
                return true
            }
            return false
        }
        // The about, profile and support routes have no flag check and always return true.
        if (deeplink.contains("://about")) {
            activity.handleDrawerItem(16)
            return true
        }
        if (deeplink.contains("://profile")) {
            activity.selectProfileTab()
            return true
        }
        if (deeplink.contains("://support")) {
            activity.handleDrawerItem(17)
            return true
        }
        if (deeplink.contains("://feedback")) {
            // Opens the same drawer item as support first, then goes to the feedback screen.
            activity.handleDrawerItem(17)
            activity.goToFeedbackFragment(false)
            return true
        }
        if (deeplink.contains("://services")) {
            if (FeatureFlags.isServicesEnabled()) {
                activity.selectServicesTab()
                return true
            }
            return false
        }
        // When a user id is present, a signup link is not consumed and falls through to false.
        if (deeplink.contains("://signup") && !SessionStore.SessionManager.hasUserId()) {
            activity.goToSignupFragment(false)
            return true
        }
        return false
    }
}
