package org.telnovio.radiogo

import android.os.Bundle

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

/** Make a playable item out of a station: its link, the stream type, and
 *  the station's own line in the extras, so it can be read back whole. */
fun Station.toMediaItem() = MediaItem.Builder()
    .setMediaId(url)
    .setUri(url)
    .setMimeType(streamType(url))
    .setMediaMetadata(
        MediaMetadata.Builder()
            .setTitle(name)
            .setArtist(country)
            .setStation(name)
            .setIsPlayable(true)
            .setIsBrowsable(false)
            .setExtras(Bundle().apply {
                // The whole station is saved here, so toStation can rebuild it exactly instead of
                // from title and link alone.
                putString(EXTRA_LINE, toLine())
            })
            .build())
    .build()

/** Read the station back from an item, first from its saved line. */
fun MediaItem.toStation(): Station? {
    val saved = mediaMetadata.extras?.getString(EXTRA_LINE)
    // If the saved line cannot be parsed, this falls through to the plain-link path.
    if (saved != null) Station.fromLine(saved)?.let { return it }
    // Otherwise a plain stream link, named by its title or by the link.
    return if (mediaId.startsWith("http"))
        Station(mediaMetadata.title?.toString() ?: mediaId, mediaId)
    else null
}

/** An item without a playback link gets its media id as the link. */
private fun MediaItem.withLink()
= if (localConfiguration != null) this
  else buildUpon().setUri(mediaId)
       .setMimeType(streamType(mediaId)).build()

/** By the link, since nothing else is known. */
fun streamType(url: String): String {
    // Lowercased so the checks ignore case. Order matters: "live/aac.m3u8" matches ".m3u8" first
    // and is HLS, and a link matching nothing is MP3.
    val l = url.lowercase()
    return when {
        ".m3u8" in l -> "application/x-mpegURL"
        "aac" in l -> "audio/mp4a-latm"
        ".ogg" in l || "vorbis" in l -> "audio/ogg"
        else -> "audio/mpeg"
    }
}

private const val EXTRA_LINE = "station"
