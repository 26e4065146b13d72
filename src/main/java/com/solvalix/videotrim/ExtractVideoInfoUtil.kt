package com.solvalix.videotrim

import org.mp4parser.IsoFile

/**
 * Reads a video's length from its MP4 movie header. A file that is not an MP4 throws.
 */
class ExtractVideoInfoUtil(path: String) {

    /** Duration in milliseconds, as text. */
    val videoLength: String = IsoFile(path).use {
        // The header duration is in timescale units. At timescale 600, a duration of 90000 gives
        // 90000 * 1000 / 600 = "150000". Multiplying first keeps whole milliseconds.
        val header = it.movieBox.movieHeaderBox
        (header.duration * 1000 / header.timescale).toString()
    }
}
