/*
 * Names the tables and columns shared by the database helper and the provider, and builds the
 * content URIs and MIME types the provider answers to. Each URI path is the table name itself, so
 * a URI ending in favorite addresses the favorite table directly.
 */
package com.misavio.cryptomarket.data

import android.content.ContentResolver
import android.net.Uri
import android.provider.BaseColumns

class CoinsContract {

    class CoinsEntry : BaseColumns {
        companion object {

            val TABLE_BASIC = "basic_details"
            /**
             * Both tables use this name for their autoincrement primary key.
             */
            val ID = BaseColumns._ID

            val CURRENCY = "currency"
            val PER_CHANGE = "per_change"

            val TABLE_FAVORITE = "favorite"
            val FAV_COIN_ID = "fav_coin_id"

            val CONTENT_AUTHORITY = "com.misavio.cryptomarket"
            val BASE_CONTENT_URI = Uri.parse("content://$CONTENT_AUTHORITY")
            val PATH_BASIC = TABLE_BASIC
            val PATH_FAVORITE = TABLE_FAVORITE

            /**
             * Provider URIs are the authority plus a table path; the provider's UriMatcher
             * registers exactly these two paths.
             */
            val CONTENT_URI_BASIC = Uri.withAppendedPath(BASE_CONTENT_URI, PATH_BASIC)
            val CONTENT_URI_FAVORITE = Uri.withAppendedPath(BASE_CONTENT_URI, PATH_FAVORITE)

            /**
             * Gives vnd.android.cursor.dir/com.misavio.cryptomarket/basic_details.
             */
            val CONTENT_LIST_TYPE_BASIC = ContentResolver.CURSOR_DIR_BASE_TYPE +
                    "/" + CONTENT_AUTHORITY + "/" + PATH_BASIC

            /**
             * Built the same way as the basic type, ending in the favorite path instead.
             */
            val CONTENT_LIST_TYPE_FACORITE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                    "/" + CONTENT_AUTHORITY + "/" + PATH_FAVORITE
        }
    }


}
