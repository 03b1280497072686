// Stands in for the radio stations' own streams, which PlaybackService's player and the Recorder
// read: /stream/<name>.mp3 is an MP3 stream (silent MPEG-1 Layer III frames made here, 128
// kbit/s at 44.1 kHz) sent at the pace it plays, for Stubs.streamSeconds or `?s=N` seconds, then
// it ends; /stream/broken.mp3 fails with 503 and no body; /stream/list.m3u answers with an
// M3U playlist, as some stations do.
package org.telnovio.radiogo.stubs

import com.sun.net.httpserver.HttpExchange

// 144 * 128000 / 44100 bytes with no padding, holding 1152 samples
private const val FRAME_BYTES = 417
private const val FRAME_MS = 1152 * 1000.0 / 44100
// Sent at once on connecting, as stations do, so a player's buffer fills quickly
private const val BURST_MS = 3000

internal fun Stubs.stream(ex: HttpExchange) {
    val file = ex.requestURI.path.removePrefix("/stream/")
    when {
        file == "broken.mp3" -> ex.reply(503, null, ByteArray(0))
        file == "list.m3u" -> ex.reply(200, "audio/x-mpegurl", (streamUrl("1.mp3") + "\n").toByteArray())
        file.endsWith(".mp3") && '/' !in file ->
            play(ex, ex.query()["s"]?.toIntOrNull() ?: streamSeconds)
        else -> ex.reply(404, "text/plain", "No such stream".toByteArray())
    }
}

private fun play(ex: HttpExchange, seconds: Int) {
    // Header: MPEG-1 Layer III, no CRC; 128 kbit/s, 44.1 kHz; joint stereo. Zero side
    // information and main data make a silent frame.
    val frame = ByteArray(FRAME_BYTES)
    frame[0] = 0xFF.toByte(); frame[1] = 0xFB.toByte(); frame[2] = 0x90.toByte(); frame[3] = 0x64
    ex.responseHeaders.set("Content-Type", "audio/mpeg")
    ex.responseHeaders.set("Cache-Control", "no-cache")
    // A live stream has no length: chunked
    ex.sendResponseHeaders(200, 0)
    val start = System.nanoTime()
    ex.responseBody.use { out ->
        for (i in 0 until (seconds * 1000 / FRAME_MS).toInt()) {
            val wait = start / 1_000_000 + (i * FRAME_MS - BURST_MS).toLong() - System.nanoTime() / 1_000_000
            if (wait > 0) {
                out.flush()
                Thread.sleep(wait)
            }
            out.write(frame)
        }
    }
}
