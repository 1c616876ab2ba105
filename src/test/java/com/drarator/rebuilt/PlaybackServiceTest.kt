package com.drarator.rebuilt

import android.app.Notification
import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.drarator.rebuilt.Screens.all
import com.drarator.rebuilt.Screens.described
import com.drarator.rebuilt.Screens.player
import com.drarator.rebuilt.Screens.shows
import com.drarator.standin.AppStart.Companion.idleUntil
import com.drarator.standin.StandInSite
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PlaybackServiceTest {
    /**
     * JUnit runs this after every test, including a failed one, so a broken assertion still leaves
     * no activity or player behind.
     */
    @After
    fun tearDown() = Screens.closeAll()

    /**
     * Returns the URI of the loaded item; the !! calls fail the test with a NullPointerException
     * when there is no player or no item.
     */
    private fun playing() = player.currentMediaItem!!.localConfiguration!!.uri.toString()

    @Test
    fun audioGoesOnInTheBackgroundAndANewActivityReconnects() {
        val controller = Screens.launch()
        val activity = controller.get()
        Screens.watch(activity, Screens.SEA)
        val service = Robolectric.buildService(PlaybackService::class.java).create()
        assertTrue(idleUntil { player.currentPosition > 3_000 })

        // Stopping the activity sends the app to the background. The same player must then play
        // the audio file, with the resume flag stored as true, since the default here is false.
        controller.pause().stop()
        assertTrue(playing().contains("/media/audio.m4a"))
        val preferences = activity.getSharedPreferences("DRARATOR_ONLY", Context.MODE_PRIVATE)
        assertTrue(preferences.getBoolean("bg_resume_requested", false))
        assertTrue(idleUntil { shadowOf(service.get()).lastForegroundNotification != null })
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("رحلة إلى البحر", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("قناة السفر", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(notification.getLargeIcon() != null)
        assertTrue(idleUntil { player.isPlaying })
        val position = player.currentPosition

        // Back in the foreground, the player returns to the video clip without going back in time.
        controller.restart().resume()
        assertTrue(playing().contains("/media/clip.mp4"))
        assertTrue(player.currentPosition >= position)
        // The default is true, so this passes only if the flag was stored as false, not if it was
        // merely removed.
        assertFalse(preferences.getBoolean("bg_resume_requested", true))

        controller.pause().stop().destroy()
        assertTrue(player.playWhenReady)
        // A fresh activity must attach to the running player and show its title and channel
        // instead of the home list.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = second.window.decorView
        assertTrue(root.shows("رحلة إلى البحر") && root.shows("قناة السفر") && !root.shows("الفيديوهات الرائجة"))
        assertTrue(player.isPlaying)

        second.onBackPressed()
        root.described("إغلاق المشغّل").performClick()
        service.destroy()
        assertNull(PlaybackCore.peek())
    }

    @Test
    fun aReconnectDuringARefreshLeavesLaterRefreshesFree() {
        val root = Screens.watch(Screens.launch().get(), Screens.SEA)
        val watch = root.all().filterIsInstance<NativeWatchView>().single()
        val play = root.described("تشغيل أو إيقاف")
        player.stop()
        play.performClick()
        // The refresh's lookup is still running when the same video reconnects.
        watch.reconnectExisting(Screens.SEA, "رحلة إلى البحر", "قناة السفر")
        assertTrue(idleUntil { player.isPlaying })
        val lookups = StandInSite.lookups(Screens.SEA)
        player.stop()
        play.performClick()
        // The count must rise above the one taken after the reconnect, so the second play click
        // still starts a lookup of its own.
        assertTrue(idleUntil { StandInSite.lookups(Screens.SEA) > lookups })
    }

    @Test
    fun onlyTheForegroundVideoSwitchesToAudio() {
        val controller = Screens.launch()
        Screens.watch(controller.get(), Screens.SEA)
        val other = ProgressiveMediaSource.Factory(DefaultDataSource.Factory(controller.get()))
            .createMediaSource(MediaItem.fromUri("https://localhost/other.mp4"))
        // The player still plays the first video when another one becomes the foreground source.
        PlaybackCore.setForegroundSource(Screens.KITCHEN, other, "https://localhost/other.m4a")
        PlaybackCore.setAudioOnlyBackground(true)
        // The player keeps the first video's clip, because only the foreground source, here
        // another id, is switched to audio.
        assertTrue(playing().contains("/media/clip.mp4"))
    }
}
