/*
 * Runs HomeActivity against the local ticker server's six coins. The tests check the first-run
 * defaults, how each card is filled, what picking a spinner item stores and reloads, adding a
 * favourite from a card's dialog and the trip to the favourites screen and back. stored() reads
 * the single basic-details row, which each settings change must update in place. Settings written
 * in one launch are read back by a later launch within the same test.
 */
package com.misavio.cryptomarket

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.misavio.cryptomarket.Adapater.AllCoinsAdapter
import com.misavio.cryptomarket.data.CoinsContract.CoinsEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class HomeActivityTest {

    private fun stored(activity: HomeActivity): List<String> {
        val cursor = activity.contentResolver.query(CoinsEntry.CONTENT_URI_BASIC, null, null, null, null)!!
        cursor.use {
            // Fails if a settings change added a row instead of updating the existing one.
            assertEquals(1, it.count)
            it.moveToFirst()
            return listOf(it.getString(it.getColumnIndex(CoinsEntry.CURRENCY)), it.getString(it.getColumnIndex(CoinsEntry.PER_CHANGE)))
        }
    }

    private fun HomeActivity.spinner(id: Int) = findViewById<Spinner>(id)

    @Test
    fun firstRunShowsActionBarAndSpinnersAndStoresSettings() {
        val activity = launchHome()
        assertTrue(activity.supportActionBar!!.isShowing)
        assertTrue(activity.findViewById<View>(R.id.b1).isShown)
        assertEquals("INR", activity.spinner(R.id.sp_currency).selectedItem)
        assertEquals("24H", activity.spinner(R.id.sp_percentage_change).selectedItem)
        assertEquals(listOf("INR", "24H"), stored(activity))
    }

    @Test
    fun listShowsEachCoinWithSignCutPriceAndColouredChange() {
        val cards = launchHome().loadedCards()
        assertEquals(listOf("1", "Bitcoin", "(BTC)", "₹ 3598410.27", "-1.30%"),
            listOf(R.id.tv_rank, R.id.tv_id, R.id.tv_symbol, R.id.tv_price, R.id.tv_percentage_change).map { cards[0].text(it) })
        val colours = cards.map { it.findViewById<TextView>(R.id.tv_percentage_change).currentTextColor }
        val green = RuntimeEnvironment.getApplication().getColor(R.color.green)
        val red = RuntimeEnvironment.getApplication().getColor(R.color.red)
        // Colours follow the sign of each coin's change in rank order; the first card, at -1.30%,
        // is red.
        assertEquals(listOf(red, green, red, green, green, red), colours)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(0, 5).map { cards[it].findViewById<View>(R.id.iv_symbol).visibility })
        assertEquals(0, openCursors(AllCoinsAdapter::class.java))
    }

    @Test
    fun recycledRowShowsIconOfItsNewCoin() {
        val list = launchHome().also { it.loadedCards() }.findViewById<RecyclerView>(R.id.rv_all_coins)
        val adapter = list.adapter as AllCoinsAdapter
        val row = adapter.createViewHolder(list, 0)
        // Binding the sixth coin, whose image is hidden, and then the first to the same holder
        // checks that a reused row makes its icon visible again.
        adapter.bindViewHolder(row, 5)
        adapter.bindViewHolder(row, 0)
        assertEquals(View.VISIBLE, row.itemView.findViewById<View>(R.id.iv_symbol).visibility)
    }

    /** Picks a spinner item once the list is loaded, then waits for the first card to show [shown]. */
    private fun pick(spinner: Int, position: Int, view: Int, shown: String): HomeActivity {
        val activity = launchHome()
        activity.loadedCards()
        activity.spinner(spinner).setSelection(position)
        // The reload runs asynchronously, so the wait is on the first card's text and not only on
        // the refresh flag.
        waitUntil { activity.loadedCards().firstOrNull()?.text(view) == shown }
        return activity
    }

    @Test
    fun pickingCurrencyStoresItReloadsAndIsRestoredNextRun() {
        // Currency position 8 is EUR, as the stored settings below confirm.
        val activity = pick(R.id.sp_currency, 8, R.id.tv_price, "€ 39790.11")
        assertEquals(listOf("EUR", "24H"), stored(activity))
        assertEquals("EUR", launchHome().spinner(R.id.sp_currency).selectedItem)
    }

    @Test
    fun pickingPeriodStoresItAndReloadsThatChange() {
        // Period position 2 is 7D, so the first card switches to its 7-day change.
        val activity = pick(R.id.sp_percentage_change, 2, R.id.tv_percentage_change, "4.75%")
        assertEquals(listOf("INR", "7D"), stored(activity))
    }

    @Test
    fun pickingAgainWhileLoadingShowsOnlyTheLastPick() {
        val cards = launchHome().pickTwiceDuringLoad(8, 9)
        // All six coins must still be listed, priced in the second pick's currency.
        assertEquals(listOf(6, "£ 34167.59"), listOf(cards.size, cards[0].text(R.id.tv_price)))
    }

    @Test
    fun tappingCardAddsFavouriteOnce() {
        val activity = launchHome()
        // The same card is tapped twice; the second dialog must report the coin as already a
        // favourite and insert nothing.
        val toasts = (1..2).map {
            activity.loadedCards()[0].performClick()
            ShadowAlertDialog.getLatestAlertDialog().findViewById<Button>(R.id.btn_add_favorite).performClick()
            ShadowToast.getTextOfLatestToast()
        }
        assertEquals(listOf("bitcoin is added to favorite", "bitcoin is already added to favorite"), toasts)
        val cursor = activity.contentResolver.query(CoinsEntry.CONTENT_URI_FAVORITE, null, null, null, null)!!
        cursor.use { assertEquals(1, it.count) }
    }

    @Test
    fun favoritesMenuItemOpensFavoriteActivityAndListComesBackOnReturn() {
        val home = startHome()
        val activity = home.get()
        activity.loadedCards()
        activity.tapFavoritesMenu()
        assertEquals(FavoriteActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The full pause, stop, restart and resume cycle, plus a forced layout, checks that the
        // list shows again on return.
        home.pause().stop().restart().resume()
        activity.findViewById<View>(R.id.rv_all_coins).requestLayout()
        assertEquals(6, activity.loadedCards().size)
    }
}
