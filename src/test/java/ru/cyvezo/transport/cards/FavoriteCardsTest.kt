package ru.cyvezo.transport.cards

import app.ui.FavoriteCardEditCoroutine
import app.ui.OrderFavoriteCardTask
import app.ui.addFavoriteCardCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel

/** Favourite cards, added, renamed, reordered and deleted; each change ends in the list the screen shows. */
@RunWith(RobolectricTestRunner::class)
class FavoriteCardsTest : CardsAppTest() {
    private val other = "1234567890123456"

    @Test
    fun favourites_areAddedRenamedReorderedAndDeleted() {
        val vm = viewModel<FavoriteCardsViewModel>()
        val shown = mutableListOf<List<Pair<String, String?>>>()
        // observeForever needs no lifecycle owner, and each emission is appended, so the size of
        // shown counts the emissions.
        vm.cards.observeForever { cards -> shown += cards.map { it.number to it.name } }
        // one change, then the list it refreshes
        fun change(action: suspend CoroutineScope.() -> Unit): List<Pair<String, String?>> {
            val seen = shown.size
            runBlocking { action() }
            // getOrNull(seen) stays null until a new list arrives, which keeps await looping, and
            // await gives up after 500 rounds.
            return await { shown.getOrNull(seen) }
        }

        // The first add's list is not checked, because this step only sets up the card that is
        // later renamed and reordered.
        change { addFavoriteCardCoroutine(vm, FavoriteCardItem(number, "Mine", 1)) }
        assertEquals(listOf(number to "Mine", other to "Work"), change { addFavoriteCardCoroutine(vm, FavoriteCardItem(other, "Work", 2)) })
        assertEquals(listOf(number to "Home", other to "Work"), change { FavoriteCardEditCoroutine(vm, FavoriteCardItem(number, "Home", 1)).run(this) })
        // updateFavoriteCardsList(false) is called in the same step as the order task, so the list
        // that change waits for comes after the new order is sent.
        assertEquals(listOf(other to "Work", number to "Home"), change {
            OrderFavoriteCardTask(vm, listOf(other, number)).run()
            vm.updateFavoriteCardsList(false)
        })
        // Deleting other leaves only number, which still carries its renamed name, Home.
        assertEquals(listOf(number to "Home"), change { vm.deleteFavoriteCard(other) })
    }
}
