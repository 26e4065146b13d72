package com.solvalix.videotrim

import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import com.solvalix.model.LocalVideoModel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.mp4parser.muxer.FileRandomAccessSourceImpl
import org.mp4parser.muxer.Track
import org.mp4parser.muxer.builder.DefaultMp4Builder
import org.mp4parser.muxer.container.mp4.MovieCreator
import org.mp4parser.muxer.tracks.ClippedTrack
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile

object VideoUtil {

    /**
     * The device's videos, newest first, queried off the main thread and delivered on it.
     */
    fun getLocalVideoFiles(context: Context): Observable<ArrayList<LocalVideoModel>> {
        // The query runs on subscribe, on the io thread, not when this is called.
        return Observable.fromCallable {
            val videos = ArrayList<LocalVideoModel>()
            // query returns null when no provider answers, and the list is then empty.
            context.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Video.Media.DATA),
                null, null, MediaStore.Video.Media.DATE_ADDED + " DESC"
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Rows with no path are skipped.
                    cursor.getString(0)?.let { videos.add(LocalVideoModel(it)) }
                }
            }
            videos
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Writes the part [startSeconds, endSeconds) of src, all its tracks, to dst and emits dst. Both
     * times move back to the video's key frame at or before them, so that each part starts on a
     * key frame and consecutive parts meet. Runs off the main thread, delivers on it.
     */
    fun cutVideo(src: String, dst: String, startSeconds: Double, endSeconds: Double): Observable<String> {
        return Observable.fromCallable {
            // file stays open for the whole block, because the movie reads its samples from it
            // while the output is written.
            RandomAccessFile(src, "r").use { file ->
                val movie = FileInputStream(src).use {
                    MovieCreator.build(it.channel, FileRandomAccessSourceImpl(file), src)
                }
                val tracks = movie.tracks
                var start = startSeconds
                var end = endSeconds
                // Tracks with no sync-sample list leave the times alone. Each other track moves
                // both times back in turn.
                tracks.filter { it.syncSamples?.isNotEmpty() == true }.forEach {
                    start = keyFrameTime(it, start)
                    end = keyFrameTime(it, end)
                }
                // Every track, audio included, is cut at the same adjusted times, so the tracks
                // stay in step.
                movie.tracks = tracks.map { track ->
                    val timescale = track.trackMetaData.timescale
                    // Seconds become track ticks: 15.0 s at timescale 600 is 9000.
                    val startTicks = Math.round(start * timescale)
                    val endTicks = Math.round(end * timescale)
                    var ticks = 0L
                    var from = -1L
                    var to = 0L
                    track.sampleDurations.forEachIndexed { i, duration ->
                        if (from < 0 && ticks >= startTicks) from = i.toLong()
                        if (ticks < endTicks) to = i + 1L
                        ticks += duration
                    }
                    // ClippedTrack keeps samples [from, to). When no sample starts at or after
                    // start, from takes to, and the track comes out empty.
                    ClippedTrack(track, if (from < 0) to else from, to) as Track
                }
                FileOutputStream(dst).use { DefaultMp4Builder().build(movie).writeContainer(it.channel) }
            }
            dst
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    // Time in seconds of the last key frame of track at or before seconds; seconds itself when that
    // is past the track's end.
    private fun keyFrameTime(track: Track, seconds: Double): Double {
        val timescale = track.trackMetaData.timescale
        // The limit in ticks: 2.5 s at timescale 600 is 1500.
        val limit = Math.round(seconds * timescale)
        var ticks = 0L
        var keyFrame = 0L
        var sync = 0
        for ((i, duration) in track.sampleDurations.withIndex()) {
            // Samples that start after limit can't be key frames at or before it. A sample
            // starting exactly at limit still counts.
            if (ticks > limit) break
            // syncSamples holds 1-based sample numbers, walked with one cursor, hence i + 1.
            if (sync < track.syncSamples.size && track.syncSamples[sync] == i + 1L) {
                keyFrame = ticks
                sync++
            }
            ticks += duration
        }
        // When no sample starts after limit, seconds is kept as it is.
        return if (ticks <= limit) seconds else keyFrame.toDouble() / timescale
    }

    /**
     * A new, unique .mp4 path in the folder dirName in external storage, made if missing.
     */
    fun getTrimmedVideoPath(context: Context, dirName: String, prefix: String): String {
        val dir = File(Environment.getExternalStorageDirectory(), dirName)
        // The result of mkdirs is ignored. createTempFile throws if the folder still does not
        // exist.
        dir.mkdirs()
        // createTempFile puts a random part between prefix and .mp4 and creates the empty file, so
        // two calls never return the same path.
        return File.createTempFile(prefix, ".mp4", dir).absolutePath
    }
}
