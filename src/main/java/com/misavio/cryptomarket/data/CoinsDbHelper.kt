/*
 * Opens the SQLite file behind the coin provider at schema version 1 and builds its two tables:
 * basic_details with currency and percent change stored as text, and favorite with one text coin
 * id per row. Both CREATE statements use if not exists, so running them against a file that
 * already has the tables leaves them unchanged.
 */
package com.misavio.cryptomarket.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.misavio.cryptomarket.data.CoinsContract.CoinsEntry

class CoinsDbHelper(context: Context) : SQLiteOpenHelper(context, "cryptomarket.db", null, 1) {

    val TAG = "CoinsDbHelper"

    val CREATE_TABLE_BASIC = ("CREATE TABLE if not exists " + CoinsEntry.TABLE_BASIC + " ("
            + CoinsEntry.ID + " integer PRIMARY KEY AUTOINCREMENT,"
            + CoinsEntry.CURRENCY + " text,"
            + CoinsEntry.PER_CHANGE + " text)")

    val CREATE_TABLE_FAVORITE = ("CREATE TABLE if not exists " + CoinsEntry.TABLE_FAVORITE + " ("
            + CoinsEntry.ID + " integer PRIMARY KEY AUTOINCREMENT,"
            + CoinsEntry.FAV_COIN_ID + " text)")

    /**
     * SQLiteOpenHelper calls this only when the database file is first created, running both table
     * statements once.
     */
    override fun onCreate(sqliteDatabase: SQLiteDatabase?) {
        sqliteDatabase!!.execSQL(CREATE_TABLE_BASIC)
        sqliteDatabase.execSQL(CREATE_TABLE_FAVORITE)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

}
