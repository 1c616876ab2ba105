package com.drarator.rebuilt

import android.content.Intent
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Keeps the shared player going in the background through a media session, whose notification
 * shows the current item's title, channel and art.
 */
class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        session = MediaSession.Builder(this, PlaybackCore.get(this)).build().also { addSession(it) }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // With no screen left and nothing playing, nothing needs the service.
        if (!PlaybackCore.hasAttachedUi() && session?.player?.isPlaying != true) stopSelf()
    }

    override fun onDestroy() {
        session?.release()
        session = null
        super.onDestroy()
        PlaybackCore.disposeWhenUnused()
    }
}
