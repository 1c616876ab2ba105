/*
 * Owns one process-wide ExoPlayer plus the state needed to swap between a full video source and an
 * audio-only URL for background playback. Screens call attachUi and detachUi to keep a count, and
 * disposeWhenUnused releases everything only when that count is zero. setForegroundSource must
 * register the current item before setAudioOnlyBackground can switch streams. A background request
 * made while no player or item exists is remembered and replayed by applyPendingBackgroundMode.
 */
package com.drarator.rebuilt

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource

object PlaybackCore {
    private var instance: ExoPlayer? = null
    private var foregroundSource: MediaSource? = null
    /**
     * Empty means no registered item; it is compared with the player's current mediaId.
     */
    private var foregroundVideoId: String = ""
    private var backgroundAudioUrl: String? = null
    /**
     * True while the player holds the audio-only item instead of foregroundSource.
     */
    private var audioStreamActive = false
    private var backgroundRequested = false
    private var attachedUiCount = 0

    @Synchronized
    fun attachUi() {
        attachedUiCount++
    }

    @Synchronized
    fun detachUi() {
        // Clamped so an extra detach cannot push the count negative and block disposal.
        attachedUiCount = (attachedUiCount - 1).coerceAtLeast(0)
    }

    @Synchronized
    fun hasAttachedUi(): Boolean = attachedUiCount > 0

    @Synchronized
    fun setForegroundSource(
        id: String,
        source: MediaSource,
        audioOnlyUrl: String?
    ) {
        foregroundVideoId = id
        foregroundSource = source
        // Non-https URLs are dropped, so background mode keeps the video source for that item.
        backgroundAudioUrl = audioOnlyUrl?.takeIf { it.startsWith("https://") }
        audioStreamActive = false
    }

    @Synchronized
    fun hasForegroundSource(id: String): Boolean =
        id == foregroundVideoId && foregroundSource != null

    @Synchronized
    fun setAudioOnlyBackground(enabled: Boolean) {
        // Recorded before the early returns so a later applyPendingBackgroundMode can retry.
        backgroundRequested = enabled
        val player = instance ?: return
        val current = player.currentMediaItem ?: return
        // Captured before swapping so the new item resumes where the old one was; for example, at
        // 42000 ms and paused, the audio item starts at 42000 ms and stays paused.
        val position = player.currentPosition.coerceAtLeast(0)
        val playWhenReady = player.playWhenReady
        if (enabled && !audioStreamActive) {
            val audioUrl = backgroundAudioUrl
            // Only the registered foreground item is swapped; any other playing item is left
            // alone.
            if (audioUrl != null && current.mediaId == foregroundVideoId) {
                val audioItem = MediaItem.Builder()
                    .setMediaId(current.mediaId)
                    .setUri(audioUrl)
                    .setMediaMetadata(current.mediaMetadata)
                    .build()
                player.setMediaItem(audioItem, position)
                player.prepare()
                player.playWhenReady = playWhenReady
                audioStreamActive = true
            }
        } else if (!enabled && audioStreamActive) {
            val videoSource = foregroundSource
            if (videoSource != null && current.mediaId == foregroundVideoId) {
                player.setMediaSource(videoSource, position)
                player.prepare()
                player.playWhenReady = playWhenReady
            }
            // Cleared even when the video source could not be restored, so a later enable can
            // switch again.
            audioStreamActive = false
        }
        // Disable video tracks while audio-only background playback is requested.
        if (player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO) != enabled) {
            player.trackSelectionParameters = player.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, enabled)
                .build()
        }
    }

    @Synchronized
    fun applyPendingBackgroundMode() {
        if (backgroundRequested) setAudioOnlyBackground(true)
    }

    @Synchronized
    fun disposeWhenUnused() {
        if (attachedUiCount == 0) dispose()
    }

    @Synchronized
    fun get(context: Context): ExoPlayer {
        instance?.let { return it }
        // Uses the application context so the singleton never holds an Activity.
        val renderers = DefaultRenderersFactory(context.applicationContext)
            .setEnableDecoderFallback(true)
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(15_000, 50_000, 800, 1_500)
            .build()
        return ExoPlayer.Builder(context.applicationContext)
            .setRenderersFactory(renderers)
            .setLoadControl(loadControl)
            .setAudioAttributes(AudioAttributes.DEFAULT, true)
            .setSeekForwardIncrementMs(10_000)
            .setSeekBackIncrementMs(10_000)
            .build()
            .apply {
                // Keeps the CPU and Wi-Fi awake while streaming.
                setWakeMode(C.WAKE_MODE_NETWORK)
                instance = this
            }
    }

    @Synchronized
    fun peek(): ExoPlayer? = instance

    @Synchronized
    fun dispose() {
        // Clears every field except attachedUiCount, which stays owned by attach and detach.
        instance?.release()
        instance = null
        foregroundSource = null
        foregroundVideoId = ""
        backgroundAudioUrl = null
        audioStreamActive = false
        backgroundRequested = false
    }
}
