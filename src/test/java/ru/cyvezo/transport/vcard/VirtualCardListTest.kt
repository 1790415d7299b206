package ru.cyvezo.transport.vcard

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.ui.SettingsFragment
import app.ui.VirtualCardRestoreBottomSheet
import app.ui.VirtualCardsListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R
import java.time.Duration

/** The list of virtual cards in Profile → Settings → Virtual cards: reorder, delete, restore. */
class VirtualCardListTest : VirtualCardTest() {

    /** The user opens Settings → Virtual cards; the list once [ready], its rows laid out. */
    private fun list(activity: NewMainActivity, ready: (VirtualCardsListFragment) -> Boolean): VirtualCardsListFragment {
        activity.selectProfileTab()
        var settings: SettingsFragment? = null
        await { settings = activity.profileFragment?.settingsFragment?.takeIf { it.isVisible && activity.profileFragment?.isLoading == false }; settings != null }
        settings!!.virtual.performClick()
        var list: VirtualCardsListFragment? = null
        await { list = activity.profileFragment?.paymentFragment?.takeIf { it.isVisible }; list?.let(ready) == true }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) // the list's delayed end of loading
        list!!.recyclerView.apply { measure(0, 0); layout(0, 0, 1000, 2000) }
        return list!!
    }

    /** The callback the list's touch helper hands the user's drags and swipes to. */
    private fun touch(list: VirtualCardsListFragment) =
        ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(list.itemTouchHelper) as ItemTouchHelper.Callback

    /** The user swipes the list's first card to the left: the dialog that asks to delete it. */
    private fun swipeFirst(list: VirtualCardsListFragment): AlertDialog {
        touch(list).onSwiped(list.recyclerView.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.START)
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** With two cards on the phone, each listed once, the user drags the first below the second; the card tab shows them in the new order. */
    @Test
    fun cardsAreReorderedInTheList() {
        val activity = issueAndPay()
        activate(activity, number())
        activity.selectHomeTab()
        issue(activity)
        activate(activity, number())
        val list = list(activity) { it.adapter.cardOrder.size == 2 }
        assertEquals(2, list.adapter.itemCount) // each card on the phone once, no other card
        val order = list.adapter.cardOrder.toList()
        val rows = list.recyclerView
        assertTrue(touch(list).onMove(rows, rows.findViewHolderForAdapterPosition(0)!!, rows.findViewHolderForAdapterPosition(1)!!))
        NewMainActivity.openCardTab(activity = activity)
        await { pages(tab(activity)) == order.reversed() + "new" }
    }

    /** The user swipes the card to the left and confirms: it is gone from the phone, and both screens offer it back. */
    @Test
    fun cardIsDeletedFromTheList() {
        val activity = issueAndPay()
        val number = number()
        val vid = activate(activity, number)
        val list = list(activity) { it.adapter.cardOrder == listOf(vid) }
        val dialog = swipeFirst(list)
        assertEquals(activity.getString(R.string.virtualCardDeleteDialogMessage).format(number.replace(Regex("..."), "$0 ").trim()),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { !activity.virtualCardViewModel.hasCard(vid) && list.adapter.cardOrder.isEmpty() && list.adapter.restorableItems.map { it.number } == listOf(number) }
        NewMainActivity.openCardTab(activity = activity)
        await { pages(tab(activity)) == listOf("activate_$number", "new") }
    }

    /** With two cards on the phone the user deletes the first and puts it back from the card tab: it comes back with its number. */
    @Test
    fun firstOfTwoCardsIsDeletedAndRestored() {
        val activity = issueAndPay()
        val first = number()
        val vid = activate(activity, first)
        activity.selectHomeTab()
        issue(activity)
        activate(activity, number())
        val list = list(activity) { it.adapter.cardOrder.firstOrNull() == vid && it.adapter.cardOrder.size == 2 }
        swipeFirst(list).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // the deletion ends with the server's list, where the list offers the card back; the card tab takes the list as it opens
        await { !activity.virtualCardViewModel.hasCard(vid) && list.adapter.restorableItems.map { it.number } == listOf(first) }
        NewMainActivity.openCardTab(activity = activity)
        activate(activity, first) // back on the phone under its number
    }

    /** The user's card on the server, not on this phone: the list offers it under its colour icon, whose restore sheet leads to the card tab, where the user puts it on the phone. */
    @Test
    fun cardIsRestoredFromTheList() {
        val activity = issueAndPay()
        val number = number()
        val list = list(activity) { it.adapter.restorableItems.map { c -> c.number } == listOf(number) }
        val rows = list.recyclerView
        // the list's data still comes in piece by piece, each rebinding the rows: the user taps once it is still
        var changed = System.nanoTime()
        list.adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() { override fun onChanged() { changed = System.nanoTime() } })
        await { System.nanoTime() - changed > Duration.ofSeconds(1).toNanos() }
        assertEquals(activity.getString(R.string.virtualCardRestoreListTitle), (rows.findViewHolderForAdapterPosition(list.adapter.itemCount - 2)!!.itemView as TextView).text.toString())
        val icon = rows.findViewHolderForAdapterPosition(list.adapter.itemCount - 1)!!.itemView.findViewById<View>(R.id.colorIcon)
        val profile = list.adapter.profiles[list.adapter.restorableItems[0].profile]!!
        val drawn = Bitmap.createBitmap(icon.width, icon.height, Bitmap.Config.ARGB_8888).also { icon.draw(Canvas(it)) }
        assertEquals(Color.parseColor("#" + list.adapter.colors[profile.color!!.id]!!.default), drawn.getPixel(icon.width / 2, icon.height / 2))
        tap(icon)
        var sheet: VirtualCardRestoreBottomSheet? = null
        await { sheet = list.childFragmentManager.findFragmentByTag("VirtualCardFirstBannerBottomSheetDialogFragment") as? VirtualCardRestoreBottomSheet; sheet?.isVisible == true }
        assertEquals(number.replace(Regex("..."), "$0 "), sheet!!.cardLogoNumber.text.toString())
        sheet!!.button.performClick()
        val vid = activate(activity, number)
        assertEquals(200, activity.virtualCardViewModel.getCardStatus(vid))
    }
}
