package com.evvivik.weddingcardmaker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Starts the app as a launcher would, with Robolectric as its host: MainActivity comes up, the texts it
 * shows are printed and a screenshot is written to target/start-screenshot.png.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        // Robolectric creates no content providers from the manifest; a device would create this one.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Picasso decodes images on its own threads and hands them to the main thread in batches,
        // 200 ms apart on Robolectric's clock.
        repeat(10) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }

        val root = activity.window.decorView
        println("Wedding Card Maker: ${activity.javaClass.simpleName} shows")
        printTexts(root)
        val next = shadowOf(activity).nextStartedActivity
        if (next != null) println("and opens ${next.component?.className}")

        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screenshot.png")
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.text)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
        }
    }
}
