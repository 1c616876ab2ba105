// The start of the app here, where Robolectric stands for the phone: it starts the stand-in site and
// the MediaStore stand-in, launches MainActivity as the launcher does, lets the home list load (and
// opens the video given by -Dvideo=ID), prints the texts on the screen and writes target/screen.png.
package com.drarator.standin

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.drarator.rebuilt.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The site's JDK TLS does not work beside Robolectric's Conscrypt provider.
@ConscryptMode(ConscryptMode.Mode.OFF)
class AppStart {
    @Test
    fun start() {
        println("stand-in site: " + host())
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val root = activity.window.decorView
        idleUntil { texts(root).any { it.startsWith("الفيديوهات الرائجة") || it.startsWith("تعذر") } }
        System.getProperty("video")?.takeIf { it.isNotBlank() }?.let { id ->
            activity.playFromWatch("https://www.youtube.com/watch?v=$id", "", "")
            idleUntil { texts(root).any { it.startsWith("جاري تشغيل الفيديو") || it.startsWith("هذا الفيديو") || it.startsWith("لا يوجد") || it.startsWith("تعذر") } }
        }
        idleUntil(1_000) { false }
        texts(root).forEach(::println)
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 2200)
        val bitmap = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen.png")
    }

    companion object {
        /** The phone's host part: starts the stand-in site, registers the MediaStore stand-in; returns the site's origin. */
        @JvmStatic
        fun host(): String {
            Robolectric.buildContentProvider(StandInMediaStore::class.java).create("media")
            return StandInSite.start()
        }

        /** Runs the main looper with time until the condition holds or the time (ms) is up. */
        @JvmStatic
        fun idleUntil(timeoutMs: Long = 20_000, condition: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                if (condition()) return true
                Thread.sleep(5)
            }
            return condition()
        }

        /** The texts of the shown TextViews, in layout order. */
        @JvmStatic
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
