/*
 * Shared helpers that point HomeActivity at the local ticker server through system properties and
 * drive it as a user would. Loads finish off the test thread, so waitUntil sleeps between drains
 * of the main looper, and loadedCards waits on the refresh flag through it. The server is one lazy
 * instance for the whole JVM, so any change to delayMillis must be undone, as pickTwiceDuringLoad
 * does in its finally block.
 */
package com.misavio.cryptomarket

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCloseGuard
import ticker.TickerServer

/** The ticker stand-in, started once for the tests and the start. */
val ticker by lazy { TickerServer() }

/** Starts HomeActivity as the launcher does, against the ticker stand-in. */
fun startHome(dataUrl: String = ticker.dataUrl, grantInternet: Boolean = true): ActivityController<HomeActivity> {
    // Both URLs are read from system properties, so they must be set before the activity is built;
    // image.url always comes from the shared server, even when dataUrl points elsewhere.
    System.setProperty("data.url", dataUrl)
    System.setProperty("image.url", ticker.imageUrl)
    if (grantInternet) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
    return Robolectric.buildActivity(HomeActivity::class.java).setup()
}

fun launchHome(dataUrl: String = ticker.dataUrl, grantInternet: Boolean = true) = startHome(dataUrl, grantInternet).get()

/** Taps the menu item that the action bar shows. */
fun HomeActivity.tapFavoritesMenu() {
    val shown = ArrayList<View>()
    window.decorView.findViewsWithText(shown, "Favorites", View.FIND_VIEWS_WITH_TEXT)
    // single() fails the test if the item is missing or shown twice.
    shown.single().performClick()
}

/** Opens the favourites screen through the action bar, as a user does. */
fun HomeActivity.openFavorites(): FavoriteActivity {
    tapFavoritesMenu()
    // The tap only records the intent on the shadow, so the favourites screen is built from that
    // intent here.
    return Robolectric.buildActivity(FavoriteActivity::class.java, shadowOf(this).nextStartedActivity).setup().get()
}

fun waitUntil(condition: () -> Boolean) {
    // Gives up with an IllegalStateException after 10 seconds of wall time; the last idle runs
    // whatever the final load posted.
    val end = System.currentTimeMillis() + 10000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Waits for the running load to finish and gives the cards on screen. */
fun Activity.loadedCards(): List<View> {
    waitUntil { !findViewById<SwipeRefreshLayout>(R.id.srl).isRefreshing }
    val list = findViewById<RecyclerView>(R.id.rv_all_coins)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Picks two currencies in a row while the ticker answers slowly, so the first load is cancelled while it runs. */
fun Activity.pickTwiceDuringLoad(first: Int, second: Int): List<View> {
    loadedCards()
    // 300 ms keeps the first request open while the second pick starts another.
    ticker.delayMillis = 300
    try {
        for (position in listOf(first, second)) {
            findViewById<Spinner>(R.id.sp_currency).setSelection(position)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return loadedCards()
    } finally {
        ticker.delayMillis = 0
    }
}

/** Cursors opened from [caller]'s code and not closed. */
fun openCursors(caller: Class<*>) = ShadowCloseGuard.getErrors().count { error ->
    "AbstractCursor.close" in error.message.orEmpty() && error.stackTrace.any { it.className.startsWith(caller.name) }
}
