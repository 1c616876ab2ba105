/*
 * Checks that both preference comparators put video streams in the same order.
 */
package com.drarator.rebuilt

import org.junit.Assert.assertEquals
import org.junit.Test
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.stream.VideoStream

class VideoStreamPreferenceComparatorTest {
    @Test
    fun mp4ComesFirstThenTheHeightNearest720() {
        fun stream(format: MediaFormat, height: Int) = VideoStream("https://site/$height.${format.name}", format, "${height}p", height, false)
        val streams = listOf(stream(MediaFormat.WEBM, 720), stream(MediaFormat.MPEG_4, 480), stream(MediaFormat.MPEG_4, 1080), stream(MediaFormat.MPEG_4, 720))
        // MP4 streams come first, ordered by distance from 720: 720 (0), 480 (240), 1080 (360).
        // The WEBM 720 comes last despite its exact height.
        val expected = listOf("720.MPEG_4", "480.MPEG_4", "1080.MPEG_4", "720.WEBM")
        for (comparator in listOf(VideoStreamPreferenceComparator1(), VideoStreamPreferenceComparator2())) {
            assertEquals(expected, streams.sortedWith(comparator).map { it.content.substringAfterLast('/') })
        }
    }
}
