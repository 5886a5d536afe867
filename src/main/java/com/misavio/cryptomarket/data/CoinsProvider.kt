/*
 * Serves the two coin tables through a content provider. A UriMatcher built once in the companion
 * object maps each URI to a table code, and every operation opens the database through the helper
 * made in onCreate. Inserts reach either table, with favorites deduplicated by coin id; queries
 * read either table; updates touch only basic_details and deletes only favorite. Insert, update
 * and delete change nothing for other URIs, while getType throws.
 */
package com.misavio.cryptomarket.data

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import com.misavio.cryptomarket.data.CoinsContract.CoinsEntry

class CoinsProvider : ContentProvider() {

    /**
     * Assigned in onCreate; reading it before then throws because it is lateinit.
     */
    lateinit var coinsDbHelper: CoinsDbHelper
    var cursor: Cursor? = null

    private companion object {

        private var COINS_BASIC_CODE = 100
        private var COINS_FAVORITE_CODE = 101

        /**
         * NO_MATCH makes match return -1 for any URI not added below, so it equals neither table
         * code.
         */
        private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)


        init {
            uriMatcher.addURI(CoinsEntry.CONTENT_AUTHORITY, CoinsEntry.PATH_BASIC, COINS_BASIC_CODE)
            uriMatcher.addURI(CoinsEntry.CONTENT_AUTHORITY, CoinsEntry.PATH_FAVORITE, COINS_FAVORITE_CODE)
        }
    }

    override fun onCreate(): Boolean {
        coinsDbHelper = CoinsDbHelper(context)
        return true
    }

    /**
     * Returns the given URI with the new row id appended, for example favorite/7 after a
     * successful favorite insert. The id stays 0 when the URI is unmatched or the coin is already
     * a favorite, and SQLite reports -1 when a write fails.
     */
    override fun insert(uri: Uri?, contentValue: ContentValues?): Uri {
        val match = uriMatcher.match(uri)
        val sqliteDatabase = coinsDbHelper.writableDatabase
        var id: Long = 0

        if (match == COINS_BASIC_CODE) {
            id = sqliteDatabase.insert(CoinsEntry.TABLE_BASIC, null, contentValue)
        } else if (match == COINS_FAVORITE_CODE) {

            val projection = arrayOf(CoinsEntry.FAV_COIN_ID)
            val sel = CoinsEntry.FAV_COIN_ID + " =?"
            // The values must not be null, or the !! throws before any query runs.
            val selArgs = arrayOf<String>(contentValue!!.getAsString(CoinsEntry.FAV_COIN_ID))
            val c = sqliteDatabase.query(CoinsEntry.TABLE_FAVORITE, projection,sel,selArgs,null,null,null)
            // only insert the coin if it is not already a favorite
            if (c.count <= 0)
                id = sqliteDatabase.insert(CoinsEntry.TABLE_FAVORITE, null, contentValue)
            c.close()
        }

        // Adding coin btc twice gives favorite/1 the first time and favorite/0 the second.
        val resultUri = ContentUris.withAppendedId(uri, id)

        return resultUri

    }

    override fun query(uri: Uri?, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val match = uriMatcher.match(uri)
        val sqliteDatabase = coinsDbHelper.readableDatabase
        // Each call keeps its own cursor, so calls from several threads don't swap results.
        var cursor: Cursor? = null

        // For an unknown URI this returns null.
        if (match == COINS_BASIC_CODE) {
            // Projection, selection, arguments and sort order go to SQLite unchanged.
            cursor = sqliteDatabase.query(CoinsEntry.TABLE_BASIC, projection, selection, selectionArgs, null, null, sortOrder)
        } else if (match == COINS_FAVORITE_CODE) {
            cursor = sqliteDatabase.query(CoinsEntry.TABLE_FAVORITE, projection, selection, selectionArgs, null, null, sortOrder)
        }
        return cursor
    }

    /**
     * Only basic_details rows can be updated; any other URI returns 0 without writing.
     */
    override fun update(uri: Uri?, contentValues: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val match = uriMatcher.match(uri)
        val sqliteDb = coinsDbHelper.writableDatabase
        var rowUpdated = 0

        if (match == COINS_BASIC_CODE) {
            rowUpdated =  sqliteDb.update(CoinsEntry.TABLE_BASIC,contentValues,selection,selectionArgs)
        }

        return rowUpdated
    }

    override fun delete(uri: Uri?, selection: String?, selectionArgs: Array<out String>?): Int {
        val match = uriMatcher.match(uri)
        val sqliteDb = coinsDbHelper.writableDatabase
        var rowDeleted = 0

        if (match == COINS_FAVORITE_CODE){
             rowDeleted = sqliteDb.delete(CoinsEntry.TABLE_FAVORITE,selection, selectionArgs)
            // Observers of the favorite URI are told to reload; insert and update send no such
            // notice.
            context.contentResolver.notifyChange(uri,null)
        }

        return rowDeleted
    }

    override fun getType(uri: Uri?): String {
        when (uriMatcher.match(uri)) {
            COINS_BASIC_CODE -> return CoinsEntry.CONTENT_LIST_TYPE_BASIC
            COINS_FAVORITE_CODE -> return CoinsEntry.CONTENT_LIST_TYPE_FACORITE
        }
        // Any URI outside the two registered paths ends here.
        throw NotImplementedError()
    }
}
