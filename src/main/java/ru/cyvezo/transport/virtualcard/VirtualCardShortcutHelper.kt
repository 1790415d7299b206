/*
 * Keeps launcher shortcuts for virtual cards in step with an ordered card list stored as JSON in
 * SharedPreferences, in a file named from the session's region group and region. Each public
 * change loads the list, edits it (moves a card to the front, drops it, replaces its data, or
 * keeps only the user's selected cards), saves it, then rebuilds every dynamic shortcut from it,
 * so the saved order and the shortcut order match. Each shortcut id is the card vid, and tapping
 * it opens FastPayActivity with that vid. A created flag records that initShortcuts ran, and
 * loadList clears it when the session has no user id or NFC mode 2 is off. Most members are
 * @Synchronized on the object, and shortcut failures are logged or ignored, not thrown.
 */
package ru.cyvezo.transport.virtualcard

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Build

import androidx.core.content.edit
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.core.graphics.drawable.toBitmap

import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import app.prefs.FeatureFlags
import app.prefs.Logging as Logger
import app.prefs.SessionStore

import java.util.LinkedList

import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.utils.SettingsKeys

object VirtualCardShortcutHelper {
    val TAG = "ShortcutsHelper"

    /**
     * True until initShortcuts sets the created flag; because loadList removes that flag in the
     * reset case, this turns true again after a reset.
     */
    fun initializeRequire(): Boolean {
        return !App.getContext().getSharedPreferences(
            SettingsKeys.getRegionalVCardGroupName(
                SessionStore.regionGroup,
                SessionStore.region
            ), Context.MODE_PRIVATE
        ).getBoolean("virtual-card-shortcut-created", false)
    }

    /**
     * The list is saved and shortcuts are rebuilt before the flag is set; commit = true writes
     * synchronously, so the flag is on disk when the call returns.
     */
    fun initShortcuts(list: LinkedList<VirtualCardShortcutInfo>) {
        Logger.logQuiet(TAG, "initShortcuts")
        saveList(list)
        recreateShortcuts(list)
        App.getContext().getSharedPreferences(
            SettingsKeys.getRegionalVCardGroupName(
                SessionStore.regionGroup,
                SessionStore.region
            ), Context.MODE_PRIVATE
        ).edit(commit = true) { putBoolean("virtual-card-shortcut-created", true) }
    }

    @Synchronized
    fun addWithReplaceToShortcuts(cardInfo: VirtualCardShortcutInfo) {
        Logger.logQuiet(TAG, "start add")
        val list = loadList()
        // Nothing changes when the card is already first. Otherwise any older entry with the same
        // vid is dropped and the new info goes to the front: [A, B, C] plus B gives [B, A, C].
        if (list.isEmpty() || list.first().vid != cardInfo.vid) {
            Logger.log(TAG, "add require", false)
            val resultList = removeFromList(list, cardInfo.vid)

            resultList.addFirst(cardInfo)
            saveList(resultList)
            recreateShortcuts(resultList)

        }
        Logger.log(TAG, "finish add", false)

    }

    @Synchronized
    fun removeFromShortcuts(cardVid: String) {
        val resultList = removeFromList(loadList(), cardVid)
        saveList(resultList)
        // This also disables a pinned copy, which recreateShortcuts would not touch because it
        // only clears and re-adds dynamic shortcuts.
        removeShortcutById(cardVid)
        recreateShortcuts(resultList)
    }

    fun cardNotPresent(cardVid: String): Boolean {
        // Reads through loadList, so it returns true for every vid when the session has no user id
        // or NFC mode 2 is off.
        return !(loadList().any { it.vid == cardVid })
    }

    @Synchronized
    fun updateShortcutVisual(cardInfo: VirtualCardShortcutInfo) {
        try {
            Logger.log("shortcut", "updateShortcutVisual", false)
            val resultList = LinkedList<VirtualCardShortcutInfo>()
            // The new info takes the old entry's position, so the order and the shortcut ranking
            // stay the same; an unknown vid leaves the list unchanged.
            loadList().forEach {
                if (it.vid == cardInfo.vid) resultList.add(cardInfo)
                else resultList.add(it)
            }
            saveList(resultList)
            recreateShortcuts(resultList)
        } catch (e: Exception) {
        }
    }

    @Synchronized
    fun checkShortcuts() {
        try {
            val listData = loadList()
            // vids of the cards the user selected, stored as a "|"-separated string
            val cardsInNfc = if (FeatureFlags.hasNfcMode2()) {
                (App.getContext().getSharedPreferences(
                    SettingsKeys.getRegionalVCardGroupName(
                        SessionStore.regionGroup,
                        SessionStore.region
                    ), Context.MODE_PRIVATE
                )
                    .getString("virtual-card-user-set", null)
                    ?.split("|") ?: emptyList()).toMutableList()
            } else {
                // With the flag off no card is kept, so the stored list and every shortcut are
                // cleared below.
                emptyList<String>()
            }
            val resultList = LinkedList(loadList().filter { it.vid in cardsInNfc })
            val shortcuts = ShortcutManagerCompat.getShortcuts(
                App.getContext(),
                ShortcutManagerCompat.FLAG_MATCH_DYNAMIC or ShortcutManagerCompat.FLAG_MATCH_PINNED
            )
            // The list is written only when filtering changed it; same size and the same vids
            // means nothing was dropped.
            if (resultList.size == listData.size) {
                if (resultList.map { it.vid }.containsAll(listData.map { it.vid }).not()) {
                    saveList(resultList)
                }
            } else {
                saveList(resultList)
            }
            // Covers dynamic and pinned shortcuts whose card is no longer kept; pinned ones end up
            // disabled through removeShortcut.
            shortcuts.filter { it.id !in resultList.map { it.vid } }.forEach { shortcut ->
                removeShortcutById(shortcut.id)
            }
            recreateShortcuts(resultList)
        } catch (e: Exception) {
            Logger.logQuiet(TAG, "check ERROR - ${e.localizedMessage} | ${e.stackTrace}")
        }
    }

    @Synchronized
    private fun saveList(list: LinkedList<VirtualCardShortcutInfo>) {
        Logger.logQuiet(TAG, "start save")
        val gson = Gson()
        // The whole list is stored as one JSON array, and its order is the order later used for
        // shortcuts.
        val json = gson.toJson(list)
        App.getContext().getSharedPreferences(
            SettingsKeys.getRegionalVCardGroupName(
                SessionStore.regionGroup,
                SessionStore.region
            ), Context.MODE_PRIVATE
        ).edit(commit = true) { putString("virtual-card-last-process-list", json) }
    }

    @Synchronized
    private fun loadList(): LinkedList<VirtualCardShortcutInfo> {
        try {
            // In this case the stored list is reset to empty and the created flag is removed, so
            // initializeRequire returns true afterwards.
            if (SessionStore.hasUserId().not() || FeatureFlags.hasNfcMode2().not()) {
                App.getContext().getSharedPreferences(
                    SettingsKeys.getRegionalVCardGroupName(
                        SessionStore.regionGroup,
                        SessionStore.region
                    ), Context.MODE_PRIVATE
                ).edit(commit = true) {
                    remove("virtual-card-shortcut-created")
                }
                saveList(LinkedList())
                Logger.logQuiet(TAG, "load list = empty")
                return LinkedList()
            }
            Logger.logQuiet(TAG, "start load")
            val listJson = App.getContext().getSharedPreferences(
                SettingsKeys.getRegionalVCardGroupName(
                    SessionStore.regionGroup,
                    SessionStore.region
                ), Context.MODE_PRIVATE
            ).getString("virtual-card-last-process-list", "")
            val gson = Gson()
            // An absent or empty value gives an empty list; malformed JSON throws and ends in the
            // empty result of the catch.
            val list: LinkedList<VirtualCardShortcutInfo> =
                if (listJson.isNullOrEmpty()) LinkedList()
                else gson.fromJson(listJson, object : TypeToken<LinkedList<VirtualCardShortcutInfo>>() {}.type)
            Logger.log(TAG, "load list = $list", false)
            return list
        } catch (e: Exception) {
            return LinkedList()
        }
    }

    @Synchronized
    private fun removeFromList(
        list: LinkedList<VirtualCardShortcutInfo>,
        vid: String
    ): LinkedList<VirtualCardShortcutInfo> {
        return list.filter { it.vid != vid }.let { LinkedList(it) }
    }

    @Synchronized
    private fun recreateShortcuts(list: LinkedList<VirtualCardShortcutInfo>) {
        try {
            // All dynamic shortcuts are cleared first, so none is left from a card dropped from
            // the list; pinned shortcuts are not affected by this call.
            ShortcutManagerCompat.removeAllDynamicShortcuts(App.getContext())
            val context = App.getContext()
            // ShortcutManager exists only from API 25, so below that a limit of 5 is used.
            val maxCount =
                if (Build.VERSION.SDK_INT >= 25) context.getSystemService(ShortcutManager::class.java).maxShortcutCountPerActivity else 5
            var count = 0
            // Takes the first maxCount cards and adds them in reverse, so the head of the list is
            // published last. With a limit of 4 and [A, B, C, D, E], E is skipped and the calls go
            // D, C, B, A.
            list.take(maxCount).reversed().forEach { card ->
                if (count < maxCount) {
                    addShortcut(card)
                    count++
                }
            }
        } catch (e: Exception) {
            Logger.logQuiet(TAG, "recreate ERROR - ${e.localizedMessage} | ${e.stackTrace}")
        }
    }

    @Synchronized
    private fun addShortcut(
        info: VirtualCardShortcutInfo,
    ) {
        try {
            Logger.logQuiet(TAG, "add shortcut - $info")
            val shortcutInfo = createShortcut(info)
            ShortcutManagerCompat.addDynamicShortcuts(App.getContext(), listOf(shortcutInfo))
        } catch (e: java.lang.Exception) {
            Logger.logQuiet(TAG, "add ERROR - ${e.localizedMessage} | ${e.stackTrace}")
        }
    }

    @Synchronized
    private fun removeShortcutById(vid: String) {
        try {
            val shortcuts = ShortcutManagerCompat.getShortcuts(
                App.getContext(),
                ShortcutManagerCompat.FLAG_MATCH_DYNAMIC or ShortcutManagerCompat.FLAG_MATCH_PINNED
            ).find {
                it.id == vid
            }
            // Does nothing when no dynamic or pinned shortcut has this id.
            shortcuts?.run { removeShortcut(this) }
        } catch (e: java.lang.Exception) {
        }
    }

    @Synchronized
    private fun removeShortcutByNumber(number: String) {
        try {
            val shortcuts = ShortcutManagerCompat.getDynamicShortcuts(App.getContext()).find {
                it.shortLabel.toString() == number
            }
            shortcuts?.run { removeShortcut(this) }
        } catch (e: java.lang.Exception) {
        }
    }

    @Synchronized
    private fun removeShortcut(shortcut: ShortcutInfoCompat) {
        try {
            // A shortcut can be both dynamic and pinned, so each state gets its own try; pinned
            // shortcuts cannot be removed by the app, so they are disabled instead.
            if (shortcut.isDynamic) {
                ShortcutManagerCompat.removeDynamicShortcuts(App.getContext(), listOf(shortcut.id))
            }
        } catch (e: Exception) {
            // ignore
        }
        try {
            if (shortcut.isPinned) {
                ShortcutManagerCompat.disableShortcuts(App.getContext(), listOf(shortcut.id), null)
            }
        } catch (e: Exception) {
            // ignore
        }
    }

    @Synchronized
    private fun createShortcut(info: VirtualCardShortcutInfo): ShortcutInfoCompat {
        Logger.logQuiet(TAG, "start createShortcut")
        val intentSelectCard = Intent(App.getContext(), FastPayActivity::class.java)
        intentSelectCard.setPackage(App.getContext().packageName)
        // The vid is both this extra and the shortcut id, and removeShortcutById and
        // checkShortcuts match on that id.
        intentSelectCard.putExtra("shortcut", info.vid)
        Logger.log("shortcut", "$info", false)
        intentSelectCard.action = Intent.ACTION_VIEW
        val builderSelectCard =
            ShortcutInfoCompat.Builder(App.getContext(), info.vid).apply {
                setShortLabel(info.number)
                // Without a name, the long label is the number split into groups of three:
                // "1234567" becomes "123 456 7".
                setLongLabel(
                    if (info.name.isNullOrEmpty()) info.number.replace(
                        Regex("..."),
                        "$0 "
                    )
                    else info.name
                )
                // A non-empty hex cardColor wins; otherwise the int color is used as an index into
                // the colors array.
                setIcon(if(!info.cardColor.isNullOrEmpty()) getIcon(info.cardColor) else getIcon(info.color))
                setIntents(arrayOf(intentSelectCard))
            }
        return builderSelectCard.build()
    }


    @Synchronized
    private fun getIcon(color: String): IconCompat {
        // Adds a missing "#", so "FF0000" and "#FF0000" give the same color; a string parseColor
        // rejects throws, and addShortcut then logs it and skips that card.
        val drawableIcon = if(!color.startsWith("#")) createDrawableIcon("#$color") else createDrawableIcon(color)
        val icon: Bitmap = drawableIcon.toBitmap()
        // Wrapped as an adaptive bitmap, so the launcher may crop the outer edge to its mask
        // shape.
        return IconCompat.createWithAdaptiveBitmap(icon)
    }

    @Synchronized
    private fun getIcon(color: Int): IconCompat {
        val drawableIcon = createDrawableIcon(color)
        val icon: Bitmap = drawableIcon.toBitmap()
        return IconCompat.createWithAdaptiveBitmap(icon)
    }

    private fun createDrawableIcon(colorIndex: Int): Drawable {
        // Eight zero radii give square corners; this colored shape is the bottom layer under the
        // shortcut_vcard drawable.
        val shape = ShapeDrawable(RoundRectShape(FloatArray(8) { 0F }, null, null))
        // An index outside 1 until the array size falls back to entry 0: with five colors, both 7
        // and -1 pick the first one.
        shape.paint.color = App.getContext().resources.getIntArray(R.array.virtual_card_colors)[
            if (colorIndex > 0 && colorIndex < App.getContext().resources
                .getIntArray(R.array.virtual_card_colors).size
            ) colorIndex else 0 ]
        // The drawable is looked up by name at run time and is drawn over the colored shape.
        val intristic = App.getContext().resources.getIdentifier(
            "shortcut_vcard", "drawable",
            App.getContext().packageName
        ).let { ContextCompat.getDrawable(App.getContext(), it) }!!
        return LayerDrawable(arrayOf(shape, intristic))
    }

    private fun createDrawableIcon(hexColor: String): Drawable {
        // Same layering as the index-based version, but the color comes straight from the parsed
        // hex string.
        val shape = ShapeDrawable(RoundRectShape(FloatArray(8) { 0F }, null, null))
        shape.paint.color = Color.parseColor(hexColor)
        val intristic = App.getContext().resources.getIdentifier(
                "shortcut_vcard", "drawable",
                App.getContext().packageName
            ).let { ContextCompat.getDrawable(App.getContext(), it) }!!
        return LayerDrawable(arrayOf(shape, intristic))
    }
}
