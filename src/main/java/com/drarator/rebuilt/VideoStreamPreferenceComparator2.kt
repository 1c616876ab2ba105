/*
 * Sorts video streams best first, favoring MP4 formats above everything else and then heights
 * nearest 720.
 */
package com.drarator.rebuilt

import kotlin.math.abs
import org.schabi.newpipe.extractor.stream.VideoStream

class VideoStreamPreferenceComparator2 : Comparator<VideoStream> {
    override fun compare(a: VideoStream, b: VideoStream): Int {
        fun score(stream: VideoStream): Int {
            val mp4 = stream.format?.name.orEmpty().uppercase().let {
                it.contains("MPEG_4") || it.contains("MP4")
            }
            // Negative heights count as 0, so a non-MP4 stream of unknown height scores −720.
            return (if (mp4) 100_000 else 0) - abs(stream.height.coerceAtLeast(0) - 720)
        }
        // Descending by score.
        return score(b).compareTo(score(a))
    }
}
