/*
 * Exercises the favourites screen opened from HomeActivity through the action bar. It lists only
 * the stored favourites, priced in the currency and period saved in the basic-details row. It
 * shows a hint when there are none, and it removes a favourite when the button in a card's dialog
 * is pressed. Favourites and settings are written through the content resolver before the screen
 * is opened.
 */
package com.misavio.cryptomarket

import android.content.ContentValues
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.misavio.cryptomarket.data.CoinsContract.CoinsEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * The tall h800dp screen gives the list room to lay out every card, so loadedCards sees them all.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class FavoriteActivityTest {

    private fun HomeActivity.addFavorite(id: String) {
        contentResolver.insert(CoinsEntry.CONTENT_URI_FAVORITE, ContentValues().apply { put(CoinsEntry.FAV_COIN_ID, id) })
    }

    @Test
    fun listsOnlyFavouritesWithStoredSettings() {
        val home = launchHome()
        home.addFavorite("ethereum")
        val settings = ContentValues().apply { put(CoinsEntry.CURRENCY, "EUR"); put(CoinsEntry.PER_CHANGE, "7D") }
        // A null selection updates the single basic row, switching it to EUR and 7D.
        home.contentResolver.update(CoinsEntry.CONTENT_URI_BASIC, settings, null, null)
        val favorites = home.openFavorites()
        assertEquals("Favorites", favorites.supportActionBar!!.title)
        assertEquals(listOf("EUR", "7D"), listOf(R.id.sp_currency, R.id.sp_percentage_change).map { favorites.findViewById<Spinner>(it).selectedItem })
        val cards = favorites.loadedCards()
        assertEquals(listOf(listOf("Ethereum", "€ 2098.12", "0.00%")),
            cards.map { card -> listOf(R.id.tv_id, R.id.tv_price, R.id.tv_percentage_change).map { card.text(it) } })
        // Every cursor the load task opens must be closed, or ShadowCloseGuard records it.
        assertEquals(0, openCursors(FavoriteActivity.GetDataAsyncTask::class.java))
    }

    @Test
    fun pickingAgainWhileLoadingShowsOnlyTheLastPick() {
        val home = launchHome()
        home.addFavorite("ethereum")
        // Position 8 gives euro prices and 9 gives pound prices; only the second pick's price may
        // remain.
        val cards = home.openFavorites().pickTwiceDuringLoad(8, 9)
        assertEquals(listOf("£ 1801.64"), cards.map { it.text(R.id.tv_price) })
    }

    @Test
    fun showsHintWithoutFavourites() {
        val favorites = launchHome().openFavorites()
        assertEquals(emptyList<Any>(), favorites.loadedCards())
        assertTrue(favorites.findViewById<TextView>(R.id.tv_empty_list).text.startsWith("No Currency is added to favorite!"))
    }

    @Test
    fun tappingCardRemovesFavourite() {
        val home = launchHome()
        home.addFavorite("ethereum")
        val favorites = home.openFavorites()
        favorites.loadedCards()[0].performClick()
        val button = ShadowAlertDialog.getLatestAlertDialog().findViewById<Button>(R.id.btn_add_favorite)
        assertEquals("Remove from favorite", button.text)
        button.performClick()
        assertEquals("ethereum is removed from favorite", ShadowToast.getTextOfLatestToast())
        favorites.contentResolver.query(CoinsEntry.CONTENT_URI_FAVORITE, null, null, null, null)!!.use { assertEquals(0, it.count) }
    }
}
