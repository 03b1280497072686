package org.telnovio.radiogo

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Self-updates: asks the Radio Go server for the newest version, downloads its APK and hands it
 * to PackageInstaller, which reports to InstallResult.
 */
object Updater {

    /** Where the newest version is described; a setting, as Online.base is. */
    var checkUrl = "https://stations.example/radio-go/android/update.json"

    /** A newer version: its name, its version code and the link to its APK. */
    data class Update(val version: String, val code: Int, val apk: String)

    /**
     * The newer version, or null when the server's is not newer than this build. Throws when the
     * server can't be asked.
     */
    fun check(): Update? {
        val conn = open(checkUrl)
        try {
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
            val json = JSONObject(conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
            val code = json.getInt("code")
            if (code <= BuildConfig.VERSION_CODE) return null
            // A relative link is taken from the check's own address.
            val apk = URL(URL(checkUrl), json.getString("apk")).toString()
            return Update(json.getString("version"), code, apk)
        } finally {
            conn.disconnect()
        }
    }

    /** The APK in the cache folder, or null when the server gives no file. */
    fun download(context: Context, update: Update): File? {
        val conn = open(update.apk)
        conn.readTimeout = 60_000
        try {
            if (conn.responseCode != 200) return null
            val apk = File(context.cacheDir, "update.apk")
            conn.inputStream.use { input -> apk.outputStream().use { input.copyTo(it) } }
            if (apk.length() == 0L) { apk.delete(); return null }
            return apk
        } finally {
            conn.disconnect()
        }
    }

    /** Starts installing the APK; the outcome arrives at InstallResult. */
    fun install(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            session.openWrite("radiogo.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            // Mutable on Android 12 and newer, since the installer fills in the status extras.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            val result = PendingIntent.getBroadcast(context, id,
                Intent(context, InstallResult::class.java), flags)
            session.commit(result.intentSender)
        }
    }

    private fun open(url: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 20_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("User-Agent", "RadioGo-Android/1.2.0")
        return conn
    }
}
