/*
 * Robolectric UI checks for the home list and the watch screen. Views are driven by visible text
 * and content description through the Screens helpers. Each case checks the shared player, the
 * music stream volume, the DRARATOR_ONLY preferences and toasts. Each case launches MainActivity,
 * and tearDown closes all screens. They cover feed loading and failure, source fallback, touch
 * gestures, settings, saved positions, next and autoplay, share, save and like, fullscreen and
 * rotation, picture-in-picture and the mini bar.
 */
package com.drarator.rebuilt

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.drarator.rebuilt.Screens.all
import com.drarator.rebuilt.Screens.idle
import com.drarator.rebuilt.Screens.settings
import androidx.media3.common.Player
import com.drarator.rebuilt.Screens.described
import com.drarator.rebuilt.Screens.player
import com.drarator.rebuilt.Screens.shows
import com.drarator.rebuilt.Screens.text
import com.drarator.standin.AppStart.Companion.idleUntil
import com.drarator.standin.StandInSite
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MainActivityTest {
    @After
    fun tearDown() = Screens.closeAll()

    @Test
    fun homeListLoadsAndARowOpensTheWatchScreen() {
        val activity = Screens.launch().get()
        val root = activity.window.decorView
        assertTrue(root.shows("رحلة إلى البحر") && root.shows("قناة السفر") && root.shows("دروس البرمجة"))
        (root.text("مطبخ البيت").parent.parent as View).performClick()
        assertTrue(idleUntil { root.shows("جاري تشغيل الفيديو · 360p") })
        assertTrue(root.shows("وصفات سريعة"))
    }

    @Test
    fun aFailedHomeListLoadShowsItsMessage() {
        val origin = StandInSite.start()
        // Points the extractor at a path with nothing behind it, so the feed request ends in HTTP
        // 404; the finally block restores the origin for later cases.
        System.setProperty("extractor.origin", "$origin/nowhere")
        try {
            val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
            assertTrue(idleUntil { root.shows("تعذر تحميل قائمة الفيديوهات: HTTP 404") })
        } finally {
            System.setProperty("extractor.origin", origin)
        }
    }

    @Test
    fun watchScreenPlaysTheFirstSourceAndListsSuggestions() {
        val activity = Screens.launch().get()
        val root = Screens.watch(activity, Screens.SEA)
        assertTrue(root.shows("رحلة إلى البحر") && root.shows("قناة السفر"))
        assertTrue(root.shows("جاري تشغيل الفيديو · 360p · صوت وصورة"))
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().contains("/media/clip.mp4"))
        assertTrue(root.shows("مطبخ البيت") && root.shows("فيلم للكبار"))
        // An age-restricted video shows its message and leaves the player with no item.
        Screens.watch(activity, Screens.ADULT, "هذا الفيديو مقيد بالعمر")
        assertEquals(null, player.currentMediaItem)
        Screens.watch(activity, Screens.EMPTY, "لا يوجد مصدر قابل للتشغيل")
    }

    @Test
    fun playerControls() {
        val activity = Screens.launch().get()
        val root = Screens.watch(activity, Screens.SEA)
        assertTrue(idleUntil { player.isPlaying })
        val toolbarPlay = root.described("تشغيل أو إيقاف")
        toolbarPlay.performClick()
        assertFalse(player.playWhenReady)
        // The overlay play control, separate from the toolbar button clicked above.
        root.all().first { it.contentDescription == "تشغيل" }.performClick()
        assertTrue(player.playWhenReady)
        assertTrue(idleUntil { player.isPlaying })

        // The touch layer is the second child of the PlayerView's parent.
        val touch = (root.all().first { it is PlayerView }.parent as ViewGroup).getChildAt(1)
        player.seekTo(5_000)
        idle(50)
        // A tap is a down and an up 30 ms apart at the given x.
        fun tap(at: Long, x: Float) {
            touch.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, 50f, 0))
            touch.dispatchTouchEvent(MotionEvent.obtain(at, at + 30, MotionEvent.ACTION_UP, x, 50f, 0))
        }
        val now = SystemClock.uptimeMillis()
        // Two taps 120 ms apart on the right quarter skip forward: from 5000 to at least 14500.
        tap(now, touch.width * 0.75f)
        tap(now + 120, touch.width * 0.75f)
        assertTrue(player.currentPosition >= 14_500)
        // The same double tap on the left quarter skips back into 4500..7000.
        tap(now + 1_000, touch.width * 0.25f)
        tap(now + 1_120, touch.width * 0.25f)
        assertTrue(player.currentPosition in 4_500..7_000)

        val down = SystemClock.uptimeMillis()
        touch.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
        // Holding for 800 ms switches to 2× and shows its label; the up event restores 1×.
        idle(800)
        assertEquals(2f, player.playbackParameters.speed)
        assertTrue(root.shows("2×  تشغيل سريع"))
        touch.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50f, 50f, 0))
        assertEquals(1f, player.playbackParameters.speed)

        val audio = activity.getSystemService(AudioManager::class.java)
        val before = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        root.described("كتم أو تفعيل الصوت").performClick()
        // Compares whether volume is zero before and after, so the toggle is checked even if the
        // stream started muted.
        assertTrue((audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) != (before == 0))
        root.described("كتم أو تفعيل الصوت").performClick()
        assertTrue((audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) == (before == 0))

        // The timeline is the SeekBar whose max is 1000; x is the middle of its track, excluding
        // padding.
        val timeline = root.all().first { it is SeekBar && it.max == 1000 } as SeekBar
        val x = timeline.paddingLeft + (timeline.width - timeline.paddingLeft - timeline.paddingRight) * 0.5f
        timeline.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10f, 0))
        timeline.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, x, 10f, 0))
        assertTrue(player.currentPosition in 13_000..17_000)

        // After 3.3 s without input the controls hide.
        idle(3_300)
        assertFalse(toolbarPlay.isShown)
    }

    @Test
    fun playerSettings() {
        val activity = Screens.launch().get()
        val root = Screens.watch(activity, Screens.SEA)
        player.seekTo(6_000)
        idle(100)
        root.settings("الجودة", "720p")
        assertTrue(idleUntil { root.shows("جاري تشغيل الفيديو · 720p · فيديو + صوت") })
        // Switching quality keeps the position reached before it.
        assertTrue(player.currentPosition >= 6_000)
        root.settings("السرعة", "1.5×")
        assertEquals(1.5f, player.playbackParameters.speed)
        root.settings("العرض  ·  ملء الإطار")
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, (root.all().first { it is PlayerView } as PlayerView).resizeMode)
        root.settings("الترجمة  ·  إيقاف")
        // Clicking the subtitle entry leaves text tracks enabled.
        assertFalse(player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT))
        root.settings("الفيديو التالي  ·  تلقائي")
        // The autoplay entry stores autoplay_next as false.
        assertFalse(activity.getSharedPreferences("DRARATOR_ONLY", Context.MODE_PRIVATE).getBoolean("autoplay_next", true))
        root.described("إعدادات الجودة والسرعة والملاءمة").performClick()
        // Reopening the menu shows the labels for the new states.
        assertTrue(root.shows("الفيديو التالي  ·  يدوي") && root.shows("العرض  ·  احتواء الفيديو"))
    }

    @Test
    fun aFailingSourceMovesOnAndAllFailingLooksUpOnceMore() {
        val activity = Screens.launch().get()
        val root = Screens.watch(activity, Screens.CODING, "جاري تشغيل الفيديو · 360p")
        // The first CODING source fails, so playback moves on to the WebM source.
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().contains("/media/clip.webm"))
        Screens.watch(activity, Screens.BROKEN, "لا يمكن تشغيل الفيديو بهذه المصادر")
        // With every BROKEN source failing, exactly one more lookup is made: two in all.
        assertEquals(2, StandInSite.lookups(Screens.BROKEN))
        assertTrue(root.shows("لا يمكن تشغيل الفيديو بهذه المصادر"))
    }

    @Test
    fun positionIsSavedWithinItsBoundsAndResumed() {
        val controller = Screens.launch()
        val activity = controller.get()
        val preferences = activity.getSharedPreferences("DRARATOR_ONLY", Context.MODE_PRIVATE)
        val root = Screens.watch(activity, Screens.KITCHEN)
        activity.onBackPressed()
        root.described("إغلاق المشغّل").performClick()
        // Closing KITCHEN right after opening it stores no resume key.
        assertFalse(preferences.contains("resume_${Screens.KITCHEN}"))

        Screens.watch(activity, Screens.SEA)
        assertTrue(idleUntil { player.currentPosition > 4_000 })
        // Stopping the activity runs onStop, which saves the position.
        controller.pause().stop()
        val saved = preferences.getLong("resume_${Screens.SEA}", 0)
        assertTrue(saved > 4_000)
        controller.start().resume()
        activity.onBackPressed()
        root.described("إغلاق المشغّل").performClick()
        Screens.watch(activity, Screens.SEA)
        // Reopening resumes at the saved position or later.
        assertTrue(player.currentPosition >= saved)

        // With autoplay off the end opens nothing else, and reaching it removes the resume key.
        preferences.edit().putBoolean("autoplay_next", false).apply()
        player.seekTo(player.duration - 300)
        assertTrue(idleUntil { player.playbackState == Player.STATE_ENDED })
        assertFalse(preferences.contains("resume_${Screens.SEA}"))
    }

    @Test
    fun nextPlaysRelatedThenTheHomeListAndAutoplaysAfterTheEnd() {
        val activity = Screens.launch().get()
        val root = Screens.watch(activity, Screens.SEA)
        // Next walks the related suggestions first, then the home list.
        root.described("الفيديو التالي").performClick()
        assertTrue(idleUntil { root.shows("وصفات سريعة") && root.shows("جاري تشغيل الفيديو") })
        root.described("الفيديو التالي").performClick()
        assertTrue(idleUntil { root.shows("تعلم معنا") && root.shows("جاري تشغيل الفيديو") })
        root.described("الفيديو التالي").performClick()
        assertTrue(idleUntil { root.shows("هذا الفيديو مقيد بالعمر") })
        root.described("الفيديو التالي").performClick()
        assertTrue(idleUntil { root.shows("لا يوجد مصدر قابل للتشغيل") })
        root.described("الفيديو التالي").performClick()
        // With no candidate left, Next shows this toast.
        assertEquals("لا يوجد فيديو تالٍ متاح", ShadowToast.getTextOfLatestToast())

        Screens.watch(activity, Screens.CODING)
        player.seekTo(player.duration - 300)
        // With autoplay on, the end of CODING opens the next home-list video.
        assertTrue(idleUntil { root.shows("رحلة إلى البحر") && root.shows("جاري تشغيل الفيديو") })
    }

    @Test
    fun shareSaveAndLike() {
        val activity = Screens.launch().get()
        val root = Screens.watch(activity, Screens.SEA)
        root.text("↗ مشاركة").performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The chooser wraps an intent whose text ends with the watch link of SEA.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("watch?v=${Screens.SEA}"))
        root.text("☆ حفظ").performClick()
        // Saving stores the full watch URL under lastSavedVideo.
        assertEquals("https://www.youtube.com/watch?v=${Screens.SEA}",
            activity.getSharedPreferences("DRARATOR_ONLY", Context.MODE_PRIVATE).getString("lastSavedVideo", null))
        assertEquals("تم حفظ رابط الفيديو", ShadowToast.getTextOfLatestToast())
        // Like toggles between two labels.
        root.text("♡ إعجاب").performClick()
        assertTrue(root.shows("♥ أعجبني"))
        root.text("♥ أعجبني").performClick()
        assertTrue(root.shows("♡ إعجاب"))
    }

    @Test
    fun fullscreenAndRotation() {
        val controller = Screens.launch()
        val activity = controller.get()
        val root = Screens.watch(activity, Screens.SEA)
        root.described("ملء الشاشة").performClick()
        assertFalse(root.shows("قناة السفر"))
        assertTrue(root.shows("⤢"))
        // Back leaves fullscreen first, as onBackPressed orders it.
        activity.onBackPressed()
        assertTrue(root.shows("قناة السفر"))

        val viewport = root.all().first { it is PlayerView }.parent as View
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        // In landscape the viewport is 78% of the screen height.
        assertEquals((activity.resources.displayMetrics.heightPixels * 0.78f).toInt(), viewport.layoutParams.height)
    }

    @Test
    fun pictureInPictureHidesTheChromeAndBringsItBack() {
        val activity = Screens.launch().get()
        val root = Screens.watch(activity, Screens.SEA)
        activity.onBackPressed()
        // Clicking the bar around the close button restores the docked video.
        root.described("إغلاق المشغّل").parent.let { (it as View).performClick() }
        root.described("الصورة داخل الصورة").performClick()
        assertTrue(activity.isInPictureInPictureMode)
        // The callback is called here for both transitions.
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        assertFalse(root.shows("قناة السفر") || root.shows("الفيديوهات الرائجة"))
        // The picture-in-picture button is hidden while in that mode.
        assertFalse(root.all().any { it.isShown && it.contentDescription == "الصورة داخل الصورة" })
        activity.onPictureInPictureModeChanged(false, activity.resources.configuration)
        assertTrue(root.shows("قناة السفر"))
    }

    @Test
    fun miniPlayerDocksPlaysRestoresAndCloses() {
        val activity = Screens.launch().get()
        val root = Screens.watch(activity, Screens.SEA)
        assertTrue(idleUntil { player.isPlaying })
        activity.onBackPressed()
        assertTrue(root.shows("الفيديوهات الرائجة") && root.shows("رحلة إلى البحر"))
        val miniPlay = root.described("تشغيل أو إيقاف")
        // While playing, the bar shows the pause glyph.
        assertEquals("Ⅱ", (miniPlay as TextView).text)
        miniPlay.performClick()
        assertTrue(idleUntil { miniPlay.text == "▶" })
        miniPlay.performClick()
        assertTrue(idleUntil { miniPlay.text == "Ⅱ" })
        (miniPlay.parent as View).performClick()
        assertTrue(root.shows("قناة السفر") && !root.shows("الفيديوهات الرائجة"))
        activity.onBackPressed()
        root.described("إغلاق المشغّل").performClick()
        // Closing from the bar releases the player item and hides the bar with its close glyph.
        assertEquals(null, player.currentMediaItem)
        assertFalse(root.shows("✕"))
    }
}
