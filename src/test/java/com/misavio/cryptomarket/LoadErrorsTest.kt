/*
 * Checks how both screens react when no data can be loaded. A missing active network and a denied
 * INTERNET permission each put a message in tv_empty_list. A 404 from the server or a refused
 * connection only leaves the list empty. Robolectric records a permission request but does not
 * answer it, so the denial is passed back to each screen by hand.
 */
package com.misavio.cryptomarket

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import com.misavio.cryptomarket.data.CoinsContract.CoinsEntry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket

/** No network, a refused INTERNET permission, a server error and an unreachable server, on both screens. */
@RunWith(RobolectricTestRunner::class)
class LoadErrorsTest {

    private fun assertMessage(text: String, vararg screens: Activity) = screens.forEach {
        val message = it.findViewById<TextView>(R.id.tv_empty_list)
        assertEquals(listOf(text, View.VISIBLE), listOf(message.text.toString(), message.visibility))
    }

    @Test
    fun noActiveNetworkShowsMessage() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)
        // A null active network is how the shadow reports no connection at all.
        shadowOf(connectivity as ConnectivityManager).setActiveNetworkInfo(null)
        val home = launchHome()
        assertMessage("No Internet Connection!", home, home.openFavorites())
    }

    @Test
    fun refusedInternetShowsMessage() {
        val home = launchHome(grantInternet = false)
        val screens = arrayOf(home, home.openFavorites())
        for (screen in screens) {
            val request = shadowOf(screen).lastRequestedPermission
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        assertMessage("Internet permission is required to see the data!", *screens)
    }

    @Test
    fun serverErrorOrUnreachableServerLeavesEmptyList() {
        // Binding port 0 gets a free port, which is closed again at once, so a connection to it is
        // refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // The first URL reaches the server but gets 404, since only the exact data path is
        // answered.
        for (dataUrl in listOf(ticker.dataUrl + "missing/", "http://127.0.0.1:$closedPort/")) {
            val home = launchHome(dataUrl)
            home.contentResolver.insert(CoinsEntry.CONTENT_URI_FAVORITE, ContentValues().apply { put(CoinsEntry.FAV_COIN_ID, "bitcoin") })
            assertEquals(emptyList<View>(), home.loadedCards())
            assertEquals(emptyList<View>(), home.openFavorites().loadedCards())
        }
    }
}
