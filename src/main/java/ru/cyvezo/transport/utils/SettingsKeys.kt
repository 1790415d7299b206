/*
 * Defines the string keys and preference file names for app settings, and manages the per-region
 * virtual card preference files. A register in the general settings file, stored under
 * VCARDS_REGION_GROUPS, holds a pipe-separated list of card group names. getRegionalVCardGroupName
 * adds a name to that register whenever it is asked for one, and clearUserVCardData walks the
 * register to wipe user card data from each group it lists. Per-card values are stored under a
 * prefix joined by a dash to a hash of the card id, so clearing must read the stored id list
 * before that list is removed.
 */
package ru.cyvezo.transport.utils

import android.content.Context
import androidx.annotation.Keep
import androidx.core.content.edit
import app.prefs.Logging as Logger
import app.prefs.toHex
import java.security.MessageDigest
import ru.cyvezo.transport.App

@Keep
object SettingsKeys
{
    // Name of the general preferences file, which also holds the register of card group names.
    const val GROUP_GENERAL = "settings"
    const val APP_FIRST_LAUNCH = "first-launch"
    const val APP_FEATURES = "features"
    const val APP_KEY = "key"
    const val APP_ID = "id"
    const val APP_PIN_SECURE = "pin-secure"
    const val APP_BIOMETRIC_SECURE = "biometric-secure"

    const val APP_UPDATE_VERSION = "update-version"
    const val APP_UPDATE_TIME = "update-time"

    const val APP_REGION_GROUP = "region-group"
    const val APP_REGION = "region"
    const val INSTALL_REFERRER = "install-referrer"

    const val APP_CACHE = "cache"
    const val APP_PIN_ATTEMPTS = "pin-attempts"

    const val APP_PRF_NEW_EMAIL = "prf-email-new"
    const val APP_PRF_EMAIL_NOTIICATION = "prf-email-notification"
    const val APP_PRF_EMAIL_NEWS = "prf-email-news"
    const val APP_PRF_PUSH_NOTIICATION = "prf-push-notification"
    const val APP_PRF_PUSH_NEWS = "prf-push-news"

    const val APP_PRF_FNAME = "first_name"
    const val APP_PRF_LNAME = "last_name"
    const val APP_EMAIL = "email"

    const val APP_PIN_PHRASE = "pin-phrase"

    // Key of the register of card group names, kept as one pipe-separated string; being private,
    // only this object reads or writes it.
    private const val VCARDS_REGION_GROUPS = "hce-cards-regions-groups"

    const val VCARD_CHECK_USER_LOCAL_CARDS = "virtual-card-user-local-check"

    const val VCARD_BACKGROUND_WORK_WARNING_REQUIRED = "virtual-card-background-warning-required"
    const val VCARD_BACKGROUND_WORK_WARNING_REQUIRED_COUNTER = "virtual-card-background-warning-required-counter"
    const val VCARD_BACKGROUND_WORK_WARNING_LAST_TIME = "virtual-card-last-background-warning"

    const val VCARD_BACKGROUND_CHECK_LAST_TIME = "virtual-card-last-background-check"

    const val NEWS_NEW_THRESHOLD = "new_news_threshold"

    // Prefix of card group files; getRegionalVCardGroupName writes the same prefix as a literal
    // rather than using this constant.
    private const val GROUP_VCARD = "hce-cards-"

    // Prefix of regional settings files, matching the literal in getRegionalSettingsGroupName.
    const val GROUP_REGIONAL = "settings-region-group-"

    const val OFFER = "offer"
    const val ABOUT_COMPANY = "about-company"
    const val CONTACTS_COMPANY = "contacts-company"
    const val REVISION = "revision"
    const val MIFARE = "mifare"
    const val NFC = "nfc"
    const val PAYMETHOD = "paymethod"
    const val APP_CONTROL_MAGIC = "ctrl-magic"
    const val APP_UNREGISTERED_MODE = "unregistered-mode"
    const val GROUP_ADVBANNER = "advbanner_status"
    const val ADVBANNER_VIEWED = "viewed-before"
    const val ADVBANNER_COUNTER = "question-count"
    const val ADVBANNER_LAST_TIME = "question-last-time"
    const val GROUP_REVIEW = "review_status"
    const val REVIEW_VIEWED = "viewed-before"
    const val REVIEW_QUESTIONS_COUNTER = "question-count"
    const val REVIEW_QUESTION_LAST_TIME = "question-last-time"
    const val SUCCESS_WRITING_SEQUENCE = "success-writing-count"
    const val MIFARE_FAILURES = "mifare-failures"
    const val DEEPLINK_OPERATION_DATA = "deeplink-operation"

    const val DOCUMENTS = "documents"
    const val VCARD_IDS = "virtual-card-set"
    const val VCARD_SELECTED = "virtual-card-selected"
    const val VCARD_USER_IDS = "virtual-card-user-set"
    const val VCARD_RESTORE_CARDS = "virtual-card-restore-set"
    const val VCARD_SHOW_RESTORE_MESSAGE = "virtual-card-show-restore"
    const val VCARD_UPDATED_LIST = "virtual-card-updated"
    const val VCARD_LAST_PROCESS_LIST = "virtual-card-last-process-list"

    const val VCARD_SHORTCUTS_CREATED = "virtual-card-shortcut-created"
    const val VCARD_COMMUNICATE_IV = "virtual-card-communicate-iv"
    const val VCARD_ISSUE_IV = "virtual-card-issue-iv"
    const val TOPIC_NOTIFICATION_FIREBASE = "topic-notification"
    const val TOPIC_NOTIFICATION_RUSTORE = "topic-notification-rustore"
    const val LANGUAGE = "language"
    const val MAP = "city"

    const val ICACHE_GROUP = "imagecache_settings"
    const val PROMO_PREFIX = "promo"

    // Several of these prefixes are joined by a dash to a per-card hash, as clearUserVCardData
    // shows, giving keys such as virtual-card-status-<hex>.
    const val VCARD_OPENDATA_PREFIX = "virtual-card-opendata"
    const val VCARD_DATA_PREFIX = "virtual-card-data"
    const val VCARD_STATE_PREFIX = "virtual-card-state"
    const val VCARD_STATUS_PREFIX = "virtual-card-status"
    const val VCARD_STATUS_TIME_PREFIX = "virtual-card-status-time"
    const val VCARD_DEC_ERROR_PREFIX = "virtual-dec-errors"
    const val VCARD_DEC_ERROR_TIME_PREFIX = "virtual-dec-errors-time"
    const val VCARD_WIDGET_PREFIX = "card-widget"
    const val VCARD_WIDGET_SHORTCUT_PREFIX = "card-widget-shortcut"
    const val VCARD_COLOR_PREFIX = "card-color"
    const val VCARD_PROFILE_COLOR_ID_LIST = "card-profile-color-list"
    const val VCARD_FINGERPRINT_PREFIX = "virtual-card-fingerprint"

    const val PCARD_DATA = "personal-card-data"
    const val PCARD_INFO_FIELDS = "personal-card-fields"
    const val PCARD_PHOTO = "personal-card-photo"
    const val PCARD_FIELDS_UPDATE = "personal-card-update-fields"
    const val PCARD_COLOR = "personal-card-color"

    const val OLD_PREF_APP_DEFAULT = "default"
    const val OLD_PREF_ENCODED_PIN = "encPIN"

    const val OLD_PREF_REGION_LAYER = "region-layer"

    // Removes user card data from every registered card group but leaves the register itself in
    // place, so later calls still find the same groups. Exceptions are caught separately for each
    // card, for each group's id list and for each group's list-level keys, so one failing entry
    // does not stop the remaining removals.
    fun clearUserVCardData()
    {
        Logger.log("VIR_POS", "clearUserVCardData", false)

        // With no register stored, this yields an empty list and the loop does nothing.
        val allGroups = App.AppState.context.getSharedPreferences(GROUP_GENERAL, Context.MODE_PRIVATE)
            .getString(VCARDS_REGION_GROUPS, null)
            ?.split("|")
            ?: listOf() // collect all group

        // Iterates over a copy of the list read from preferences.
        for (group in ArrayList(allGroups))
        {
            try
            {
                // The card ids have to be read before VCARD_USER_IDS is removed further down,
                // because the per-card key names are derived from them.
                App.AppState.context.getSharedPreferences(group, Context.MODE_PRIVATE)
                    .getString(VCARD_USER_IDS, null)
                    ?.split("|")
                    ?.let {
                        it.forEach { vid ->
                            try
                            {
                                // per-card keys are suffixed with the hex SHA-256 of the decoded card id
                                val bytes = vid.toByteArray()
                                // Asks for the digest from the provider registered as SC; if that
                                // provider or algorithm is not available, the exception is caught
                                // and this card's keys stay in place.
                                val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
                                messageDigest.update(bytes)
                                val scPrefix = messageDigest.digest().toHex()
                                // SHA-256 yields 32 bytes, so each key ends in 64 hex characters,
                                // for example virtual-card-status- followed by those 64
                                // characters.
                                Settings.removeKey(group, "${VCARD_STATUS_PREFIX}-${scPrefix}")
                                Settings.removeKey(group, "${VCARD_STATUS_TIME_PREFIX}-${scPrefix}")
                                Settings.removeKey(group, "${PCARD_DATA}-${scPrefix}")
                                Settings.removeKey(group, "${PCARD_PHOTO}-${scPrefix}")
                                Settings.removeKey(group, "${PCARD_COLOR}-${scPrefix}")
                                Settings.removeKey(group, "${VCARD_DEC_ERROR_PREFIX}-${scPrefix}")
                                Settings.removeKey(group, "${VCARD_DEC_ERROR_TIME_PREFIX}-${scPrefix}")
                                Settings.removeKey(group, "${VCARD_FINGERPRINT_PREFIX}-${scPrefix}")
                            }
                            catch (e: Exception)
                            {
                            }
                        }
                    }
            }
            catch (e: Exception)
            {
            }

            // Runs even when reading the id list failed, so the list-level keys are cleared in
            // every case.
            try
            {
                Settings.removeKey(group, SettingsKeys.VCARD_USER_IDS)
                Settings.removeKey(group, SettingsKeys.VCARD_SELECTED)
                Settings.removeKey(group, SettingsKeys.VCARD_RESTORE_CARDS)
                Settings.removeKey(group, SettingsKeys.VCARD_SHOW_RESTORE_MESSAGE)
                Settings.removeKey(group, SettingsKeys.VCARD_LAST_PROCESS_LIST)
                Settings.removeKey(group, SettingsKeys.VCARD_SHORTCUTS_CREATED)
                Settings.removeKey(group, SettingsKeys.VCARD_UPDATED_LIST)
            }
            catch (e: Exception)
            {
            }
        }
    }

    // Example: regionGroup 3 gives settings-region-group-3.
    fun getRegionalSettingsGroupName(regionGroup: Int): String = "settings-region-group-$regionGroup"

    // Returns the card group file name and, as a side effect, records it in the register so that
    // clearUserVCardData can find it later. If updating the register fails, the exception is
    // swallowed and the name is still returned.
    fun getRegionalVCardGroupName(regionGroup: Int, region: Int): String
    {
        // Group and region are joined with no separator, so regionGroup 2 and region 5 give
        // hce-cards-25.
        val currentName = "hce-cards-$regionGroup$region"

        try
        {
            // update register
            val allGroups = App.AppState.context.getSharedPreferences(GROUP_GENERAL, Context.MODE_PRIVATE)
                .getString(VCARDS_REGION_GROUPS, null)
                ?.split("|")
                ?: listOf()

            // Adding the name only when it is absent keeps duplicates out of the register, yet the
            // register is still rewritten on every call.
            val list = ArrayList(allGroups).apply {
                if (!contains(currentName))
                {
                    add(currentName)
                }
            }

            // edit(true) commits synchronously, so the register has been written before the name
            // is returned.
            App.AppState.context.getSharedPreferences(GROUP_GENERAL, Context.MODE_PRIVATE).edit(true) {
                putString(VCARDS_REGION_GROUPS, list.joinToString("|"))
            }
        }
        catch (e: Exception)
        {
        }

        return currentName
    }
}
