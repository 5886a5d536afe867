/*
 * Checks the content provider's insert, update, delete and getType rules through the application's
 * ContentResolver under Robolectric. Each test starts with one basic-details row set to INR, and
 * favourites are stored by coin id. rows() reads one column of every row into a list of strings.
 */
package com.misavio.cryptomarket

import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import com.misavio.cryptomarket.data.CoinsContract.CoinsEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The provider's rules that the settings and favourite jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class CoinsProviderTest {

    private val resolver = RuntimeEnvironment.getApplication().contentResolver

    private fun favorite(id: String) =
        resolver.insert(CoinsEntry.CONTENT_URI_FAVORITE, ContentValues().apply { put(CoinsEntry.FAV_COIN_ID, id) })

    /**
     * The cursor is closed by use; the sequence stops at the first moveToNext that gives false, so
     * an empty table gives an empty list.
     */
    private fun rows(uri: Uri, column: String) = resolver.query(uri, arrayOf(column), null, null, null)!!.use {
        generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
    }

    @Before
    fun seed() {
        resolver.insert(CoinsEntry.CONTENT_URI_BASIC, ContentValues().apply { put(CoinsEntry.CURRENCY, "INR") })
    }

    @Test
    fun favouriteInsertedTwiceGivesIdZeroAndOneRow() {
        // A first insert gives a nonzero row id, and a repeat of the same coin id gives id 0 and
        // adds no row.
        assertNotEquals(0L, ContentUris.parseId(favorite("bitcoin")))
        assertEquals(0L, ContentUris.parseId(favorite("bitcoin")))
        assertEquals(listOf("bitcoin"), rows(CoinsEntry.CONTENT_URI_FAVORITE, CoinsEntry.FAV_COIN_ID))
    }

    @Test
    fun updateChangesBasicDetailsOnly() {
        favorite("bitcoin")
        val basic = ContentValues().apply { put(CoinsEntry.CURRENCY, "EUR") }
        // The seeded row has ID 1, so exactly one row must match.
        assertEquals(1, resolver.update(CoinsEntry.CONTENT_URI_BASIC, basic, "${CoinsEntry.ID}=?", arrayOf("1")))
        val favorite = ContentValues().apply { put(CoinsEntry.FAV_COIN_ID, "ripple") }
        // Updates on the favourite table are refused and report 0 rows.
        assertEquals(0, resolver.update(CoinsEntry.CONTENT_URI_FAVORITE, favorite, null, null))
        assertEquals(listOf("EUR"), rows(CoinsEntry.CONTENT_URI_BASIC, CoinsEntry.CURRENCY))
        assertEquals(listOf("bitcoin"), rows(CoinsEntry.CONTENT_URI_FAVORITE, CoinsEntry.FAV_COIN_ID))
    }

    @Test
    fun deleteRemovesFromFavoriteOnly() {
        favorite("bitcoin")
        favorite("ripple")
        // A delete on the basic URI removes nothing, so the INR setting survives.
        assertEquals(0, resolver.delete(CoinsEntry.CONTENT_URI_BASIC, null, null))
        assertEquals(1, resolver.delete(CoinsEntry.CONTENT_URI_FAVORITE, "${CoinsEntry.FAV_COIN_ID} =?", arrayOf("bitcoin")))
        assertEquals(listOf("INR"), rows(CoinsEntry.CONTENT_URI_BASIC, CoinsEntry.CURRENCY))
        assertEquals(listOf("ripple"), rows(CoinsEntry.CONTENT_URI_FAVORITE, CoinsEntry.FAV_COIN_ID))
    }

    @Test
    fun getTypeGivesContractTypes() {
        assertEquals(CoinsEntry.CONTENT_LIST_TYPE_BASIC, resolver.getType(CoinsEntry.CONTENT_URI_BASIC))
        assertEquals(CoinsEntry.CONTENT_LIST_TYPE_FACORITE, resolver.getType(CoinsEntry.CONTENT_URI_FAVORITE))
    }
}
