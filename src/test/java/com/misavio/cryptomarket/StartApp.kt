/*
 * Waits for the first load so that the printed rows and the picture show data. It then draws the
 * decor view into an ARGB bitmap the size of the window and writes it out as PNG. Native graphics
 * mode is what makes that drawing produce real pixels.
 */
package com.misavio.cryptomarket

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Spinner
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: launches HomeActivity as the launcher does, against the ticker stand-in,
 * prints what the screen shows and saves it as target/home.png.
 * Run with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
class StartApp {

    @Test
    fun start() {
        val home = launchHome()
        val cards = home.loadedCards()
        println("Currency: " + home.findViewById<Spinner>(R.id.sp_currency).selectedItem +
            ", period: " + home.findViewById<Spinner>(R.id.sp_percentage_change).selectedItem)
        for (card in cards) {
            println(listOf(R.id.tv_rank, R.id.tv_id, R.id.tv_symbol, R.id.tv_price, R.id.tv_percentage_change)
                .joinToString("  ") { card.text(it) })
        }
        val screen = home.window.decorView
        // setup has laid out the decor view, so its width and height match the w400dp-h720dp
        // screen.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/home.png")
        // The quality argument has no effect for lossless PNG.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to " + file.absolutePath)
    }
}
