/*
 * Records a radio station by copying its HTTP stream byte for byte into an audio file, on its own
 * background thread. start launches run, which opens the connection, chooses a file type or
 * refuses playlists, creates the target file, copies until stop or end of stream, and reports each
 * outcome through report. On Android 10 and later the file goes through MediaStore into
 * Music/Radio Go; earlier versions write to the app's external Music folder.
 */
package org.telnovio.radiogo

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Запись потока станции в файл в Музыку → «Radio Go».
 * Поток пишется как есть. Плейлисты (mpegurl, x-scpls, .m3u8) не записываются.
 */
class Recorder(
    private val context: Context,
    private val station: Station,
    private val report: (String) -> Unit,
) {
    /**
     * Set only by finish on the recorder thread, so a caller polling it sees true once a final
     * message has been reported.
     */
    @Volatile var done = false
        private set

    /**
     * Checked only between reads, so stop takes effect after the current read returns, which can
     * take up to the 30 second read timeout.
     */
    @Volatile private var stopped = false
    private var thread: Thread? = null

    fun start() {
        // A daemon thread does not keep the process alive on its own.
        thread = Thread(::run, "Recorder").apply { isDaemon = true }.also(Thread::start)
    }

    /** Остановить запись и сохранить то, что уже набежало. */
    fun stop() { stopped = true }

    private fun run() {
        var connection: HttpURLConnection? = null
        var stream: OutputStream? = null
        var written = 0L
        var pending: Uri? = null        // файл в Музыке (MediaStore)
        var pendingFile: File? = null   // запасной путь до Android 10
        try {
            val opened = URL(station.url).openConnection() as HttpURLConnection
            connection = opened
            opened.connectTimeout = 15_000
            opened.readTimeout = 30_000
            opened.setRequestProperty("Icy-MetaData", "0") // без вставок ICY-метаданных в поток
            opened.setRequestProperty("User-Agent", "RadioGo-Android/1.2.0")

            // The first matching branch wins, so playlist checks come first:
            // "application/vnd.apple.mpegurl" gives null, "audio/aacp" gives "aac", and an unknown
            // or missing type falls back to "mp3".
            val ext = when {
                "mpegurl" in opened.contentType.orEmpty().lowercase() ||
                    "x-scpls" in opened.contentType.orEmpty().lowercase() ||
                    station.url.lowercase().contains(".m3u8") -> null
                "aac" in opened.contentType.orEmpty().lowercase() ||
                    "mp4" in opened.contentType.orEmpty().lowercase() -> "aac"
                "ogg" in opened.contentType.orEmpty().lowercase() ||
                    "opus" in opened.contentType.orEmpty().lowercase() -> "ogg"
                else -> "mp3"
            }
            if (ext == null) { finish("This station can't be recorded."); return }
            // Both refusals return through finish, and the finally block still disconnects.
            if (opened.responseCode !in 200..299) { finish("This station can't be recorded."); return }

            val file = "${clean(station.name)} " +
                SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.US).format(Date()) + ".$ext"
            // IS_PENDING set to 1 keeps the entry hidden from other apps until it is cleared after
            // the copy.
            if (Build.VERSION.SDK_INT >= 29) {
                pending = context.contentResolver.insert(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, file)
                        put(MediaStore.MediaColumns.MIME_TYPE,
                            when (ext) { "mp3" -> "audio/mpeg"; "aac" -> "audio/aac"; else -> "audio/ogg" })
                        put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_MUSIC}/Radio Go")
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    },
                ) ?: return finish("The recording could not be saved.")
                stream = context.contentResolver.openOutputStream(pending)
            } else {
                val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "Radio Go")
                dir.mkdirs()
                pendingFile = File(dir, file)
                stream = pendingFile.outputStream()
            }

            report("Recording ${station.name}.")
            val input = opened.inputStream
            val buffer = ByteArray(16_384)
            // Ends on stop, on end of stream (n < 0), or by an exception jumping to the catch
            // block.
            while (!stopped) {
                val n = input.read(buffer)
                if (n < 0) break
                stream!!.write(buffer, 0, n)
                written += n
            }
            // The stream is closed before IS_PENDING is cleared and set to null so the catch block
            // does not close it a second time.
            stream?.close(); stream = null

            if (pending != null && Build.VERSION.SDK_INT >= 29) {
                context.contentResolver.update(
                    pending, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            }
            finish(if (stopped) "Recording saved in Music, Radio Go."
                   else "The station stopped. Recording saved in Music, Radio Go.")
        } catch (_: Exception) {
            try { stream?.close() } catch (_: Exception) {}
            // A partial MediaStore entry with data is published; an empty one is deleted, and on
            // older versions the plain file is kept only if bytes were written.
            if (written > 0 && pending != null && Build.VERSION.SDK_INT >= 29) {
                // Оборвавшаяся запись с данными остаётся в Музыке.
                context.contentResolver.update(
                    pending, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                finish("The connection dropped. What was recorded is saved in Music, Radio Go.")
            } else {
                pending?.let { context.contentResolver.delete(it, null, null) }
                pendingFile?.let { if (written == 0L) it.delete() }
                finish(if (written > 0) "The connection dropped. What was recorded is saved."
                       else "The recording could not start: the station can't be reached.")
            }
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * done is set before report runs, so the callback already sees it as true.
     */
    private fun finish(text: String) { done = true; report(text) }

    /**
     * Replaces characters not allowed in file names with spaces, then trims and keeps at most 60
     * characters: "Rock/Pop: FM" becomes "Rock Pop  FM".
     */
    private fun clean(name: String) = name.replace(Regex("[\\\\/:*?\"<>|]"), " ").trim().take(60)
}
