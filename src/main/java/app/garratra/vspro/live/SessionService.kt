/*
 * Runs a started-only foreground service whose lifetime follows two flags: a Studio Link guest
 * state and a recording flag. Each start intent updates one of them, copies them into the
 * companion's volatile fields, and then either tears everything down or posts the ongoing
 * notification and takes the locks. When neither the guest nor recording is active, the service
 * releases its locks and stops. The CPU lock is held for either activity, but the WiFi lock is
 * held only while a guest is active. stateListener is invoked after every outcome so that
 * observers can reread the companion fields.
 */
package app.garratra.vspro.live

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

/**
 * Keeps the studio session alive while the app is in the background. The foreground
 * service is typed as data sync plus camera/microphone where those permissions are
 * granted. The service owns a CPU wake lock and, while a Studio Link guest is active,
 * a high-performance WiFi lock.
 *
 * Recording also keeps this foreground service alive: [UPDATE_RECORDING] holds the
 * service and CPU wake lock independently of the Studio Link guest state.
 */
class SessionService : Service() {

    /**
     * These fields let other code read the service state without binding to it. Their setters are
     * private, so only this service changes them.
     */
    companion object {
        @Volatile var guestStopListener: (() -> Unit)? = null
        @Volatile var stateListener: (() -> Unit)? = null
        @Volatile var running: Boolean = false
            private set
        @Volatile var guestActive: Boolean = false
            private set
        @Volatile var recordingActive: Boolean = false
            private set
        const val UPDATE_GUEST = "app.garratra.vspro.live.UPDATE_STUDIO_LINK_GUEST"
        const val STOP_GUEST = "app.garratra.vspro.live.STOP_STUDIO_LINK_GUEST"
        const val UPDATE_RECORDING = "app.garratra.vspro.live.UPDATE_RECORDING"
    }

    /**
     * The instance state is lost when the service is destroyed, so a restarted service begins from
     * these defaults.
     */
    private var guest = GuestBackgroundState()
    private var recording = false
    private var cpu: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        running = true
        // The recording flag changes only on UPDATE_RECORDING. Other actions, and a null intent,
        // keep the previous value.
        if (i?.action == UPDATE_RECORDING) {
            recording = i.getBooleanExtra("recording", false)
        }
        recordingActive = recording
        // STOP_GUEST comes from the notification's Stop action. If recording is still on, the
        // method does not return here and falls through, so the service keeps running for the
        // recording.
        if (i?.action == STOP_GUEST) {
            guest = GuestBackgroundState()
            guestActive = false
            guestStopListener?.invoke()
            if (!recording) {
                stateListener?.invoke()
                stopForeground(true)
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // UPDATE_GUEST replaces the whole guest state from four boolean extras, each defaulting to
        // false when absent.
        if (i?.action == UPDATE_GUEST) {
            guest = guestBackgroundState(
                active = i.getBooleanExtra("active", false),
                camera = i.getBooleanExtra("camera", false),
                microphone = i.getBooleanExtra("microphone", false),
                returnAudio = i.getBooleanExtra("returnAudio", false),
            )
            guestActive = guest.active
        }
        // For example, UPDATE_GUEST with active=false while recording is false reaches this branch
        // and stops the service after releasing both locks.
        if (!guest.active && !recording) {
            runCatching { if (cpu?.isHeld == true) cpu?.release() }
            cpu = null
            releaseGuestNetwork()
            stateListener?.invoke()
            stopForeground(true)
            stopSelf()
            return START_NOT_STICKY
        }
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(
                    NotificationChannel("session", "Studio session", NotificationManager.IMPORTANCE_LOW)
            )
        }
        // The request codes 2 and 9 keep these two PendingIntents distinct from each other.
        val open = PendingIntent.getActivity(
                this,
                2,
                Intent(this, DashboardActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
        )
        // Tapping Stop re-enters onStartCommand with STOP_GUEST instead of calling into any
        // activity.
        val stopIntent = PendingIntent.getService(
                this,
                9,
                Intent(this, SessionService::class.java).setAction(STOP_GUEST),
                PendingIntent.FLAG_IMMUTABLE
        )
        val builder = (if (Build.VERSION.SDK_INT >= 26)
                Notification.Builder(this, "session")
                else Notification.Builder(this)
                )
                .setContentTitle(if (guest.active) "Studio Link guest is live" else "VSP Streamer is recording")
                .setContentText(guest.notificationText)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentIntent(open)
                .setOngoing(true)
        if (guest.active) {
            builder.addAction(Notification.Action.Builder(null, "Stop", stopIntent).build())
        }
        val n = builder.build()
        // On API 30 and later, camera and microphone types are added only when that permission is
        // granted. With only RECORD_AUDIO granted, the type is DATA_SYNC or MICROPHONE.
        fun has(p: String) = checkSelfPermission(p) == android.content.pm.PackageManager.PERMISSION_GRANTED
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                var t = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                if (has(android.Manifest.permission.CAMERA))
                    t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                if (has(android.Manifest.permission.RECORD_AUDIO))
                    t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                startForeground(8, n, t)
            } else if (Build.VERSION.SDK_INT >= 29) {
                startForeground(8, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(8, n)
            }
        } catch (_: Exception) {
            // If startForeground throws, the service stops before any lock is taken.
            stopSelf(); return START_NOT_STICKY
        }
        holdCpu()
        // Releasing the WiFi lock here drops it when the guest ends while recording continues.
        if (guest.active) holdGuestNetwork() else releaseGuestNetwork()
        stateListener?.invoke()
        return START_NOT_STICKY
    }

    @Suppress("DEPRECATION")
    private fun holdCpu() {
        // The early return stops repeated start commands from creating a second wake lock. Because
        // the lock is not reference-counted, one release frees it.
        if (cpu != null) return
        cpu = (getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "vsp:session"
                )
                .apply {
                    setReferenceCounted(false)
                    acquire()
                }
    }

    @Suppress("DEPRECATION")
    private fun holdGuestNetwork() {
        if (wifi != null) return
        // If creating or acquiring the WiFi lock throws, wifi stays null, so the next guest update
        // tries again.
        runCatching {
            wifi = applicationContext.getSystemService(WifiManager::class.java)
                .createWifiLock(
                    if (Build.VERSION.SDK_INT >= 29) WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                    else WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "vsp:studio-link-guest",
                )
                .apply {
                    setReferenceCounted(false)
                    acquire()
                }
        }
    }

    private fun releaseGuestNetwork() {
        runCatching { if (wifi?.isHeld == true) wifi?.release() }
        wifi = null
    }

    /**
     * Resetting the companion fields before notifying lets observers see the stopped state even
     * when teardown comes from the system rather than from onStartCommand.
     */
    override fun onDestroy() {
        guest = GuestBackgroundState()
        guestActive = false
        recording = false
        recordingActive = false
        running = false
        runCatching { if (cpu?.isHeld == true) cpu?.release() }
        cpu = null
        releaseGuestNetwork()
        stateListener?.invoke()
        super.onDestroy()
    }

    /**
     * Returning null means the service cannot be bound and is controlled only through start
     * intents.
     */
    override fun onBind(i: Intent?): IBinder? = null
}
