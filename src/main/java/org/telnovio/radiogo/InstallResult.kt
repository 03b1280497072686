/*
 * Receives the status broadcast from a PackageInstaller session and acts on it in one pass.
 * Success is ignored, a pending user action launches the confirmation intent the installer
 * supplied, and every other status becomes a user-facing message through PlayerHub.
 */
package org.telnovio.radiogo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Where PackageInstaller reports back. A pending confirmation is opened; any failure is passed
 * on as a message.
 */
class InstallResult : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, so such a broadcast ends in the
        // failure message.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_SUCCESS) return
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val confirm = if (Build.VERSION.SDK_INT >= 33)
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            else intent.getParcelableExtra(Intent.EXTRA_INTENT)
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
            confirm?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            return
        }
        val reason = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "unknown reason"
        PlayerHub.message("The update could not be installed: $reason.")
    }
}
