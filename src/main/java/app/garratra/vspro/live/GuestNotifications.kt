/*
 * Turns guest event JSON into system notifications. The kind picks a title, and unknown kinds or
 * keys rejected by guestApprovalKey are dropped. A sliding-window limiter runs before anything
 * reaches NotificationManager. Each notification opens DashboardActivity, and join requests also
 * get an Admit action that carries the key. The same key and kind always give the same
 * notification id, so a repeat event replaces the earlier notification.
 */
package app.garratra.vspro.live

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import org.json.JSONObject

class GuestNotifications(private val context: Context) {
    /**
     * Elapsed-realtime stamps, oldest first, of the notifications let through in the last ten
     * seconds; only show reads or changes it.
     */
    private val recent = ArrayDeque<Long>()

    fun show(value: JSONObject) {
        val title = mapOf(
            "request" to "Guest asking to join",
            "connected" to "Guest connected",
            "disconnected" to "Guest disconnected"
        )[value.optString("kind")] ?: return
        val key = guestApprovalKey(value.optString("key")) ?: return
        // Drops control characters below code 32 and keeps at most 60 characters of the guest
        // name.
        val name = value.optString("name").filter { it.code >= 32 }.take(60)
        // Rate limit: at most 20 notifications within a 10 second window.
        val now = SystemClock.elapsedRealtime()
        while (recent.isNotEmpty() && now - recent.first() > 10_000L) recent.removeFirst()
        // Only accepted events add a stamp, so dropped events never extend the window.
        if (recent.size >= 20) return
        recent.addLast(now)

        val manager = context.getSystemService(NotificationManager::class.java)
        // The limiter slot is already used at this point, even when notifications are turned off.
        if (!manager.areNotificationsEnabled()) return
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(
                NotificationChannel(
                    "guest-events",
                    "Guest requests and connections",
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
        }
        // The mask keeps the hash non-negative and at most 1073741823, so adding 1000 or 1001
        // cannot overflow Int.
        val id = (key + value.optString("kind")).hashCode() and 0x3fffffff
        val openIntent = Intent(context, DashboardActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("guestAlert", true)
        // The open and Admit PendingIntents get distinct request codes. Intents that differ only
        // in extras would otherwise match, and FLAG_UPDATE_CURRENT would overwrite one with the
        // other.
        val openPending = PendingIntent.getActivity(
            context,
            id + 1000,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = if (Build.VERSION.SDK_INT >= 26) {
            Notification.Builder(context, "guest-events")
        } else {
            @Suppress("DEPRECATION") Notification.Builder(context)
        }
        if (value.optString("kind") == "request") {
            val approveIntent = Intent(context, DashboardActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("guestAlert", true)
                .putExtra("guestApproveKey", key)
            val approvePending = PendingIntent.getActivity(
                context,
                id + 1001,
                approveIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            notification.addAction(
                Notification.Action.Builder(null, "Admit", approvePending).build()
            )
        }
        // Any exception from building or posting the notification is swallowed, so show does not
        // throw from here.
        runCatching {
            manager.notify(
                id + 1000,
                notification
                    .setSmallIcon(context.applicationInfo.icon)
                    .setContentTitle(title)
                    .setContentText(name)
                    .setContentIntent(openPending)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .build()
            )
        }
    }
}
