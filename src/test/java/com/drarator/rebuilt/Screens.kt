package com.drarator.rebuilt

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import com.drarator.standin.AppStart
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** What the tests share: the app started on the stand-in site, and views found as a user finds them. */
object Screens {
    const val SEA = "Aa1Bb2Cc3Dd"
    const val KITCHEN = "Ee4Ff5Gg6Hh"
    const val ADULT = "Ii7Jj8Kk9Ll"
    const val EMPTY = "Mm0Nn1Oo2Pp"
    const val CODING = "Qq3Rr4Ss5Tt"
    const val BROKEN = "Yy9Zz0Aa1Bb"

    private val launched = mutableListOf<ActivityController<MainActivity>>()

    fun launch(): ActivityController<MainActivity> {
        AppStart.host()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }
        check(AppStart.idleUntil { controller.get().window.decorView.shows("الفيديوهات الرائجة") }) { "home list did not load" }
        return controller
    }

    fun watch(activity: MainActivity, id: String, until: String = "جاري تشغيل الفيديو"): View {
        activity.playFromWatch("https://www.youtube.com/watch?v=$id", "", "")
        val root = activity.window.decorView
        check(AppStart.idleUntil { root.shows(until) }) { "no '$until' in ${AppStart.texts(root)}" }
        return root
    }

    /** Closes what a test opened: the shared player and its screen counts live on between tests. */
    fun closeAll() {
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        launched.clear()
        PlaybackCore.dispose()
    }

    val player: ExoPlayer get() = PlaybackCore.peek()!!

    fun View.all(): List<View> =
        if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).all() } else listOf(this)

    fun View.shows(part: String) = AppStart.texts(this).any { it.contains(part) }

    fun View.text(part: String): TextView =
        all().filterIsInstance<TextView>().first { it.isShown && it.text.contains(part) }

    /** Opens the settings panel and picks the entries whose texts hold these parts, one after another. */
    fun View.settings(vararg parts: String) {
        described("إعدادات الجودة والسرعة والملاءمة").performClick()
        parts.forEach { text(it).performClick() }
    }

    fun View.described(description: String): View = all().first { it.isShown && it.contentDescription == description }

    fun idle(ms: Long) = AppStart.idleUntil(ms) { false }
}
