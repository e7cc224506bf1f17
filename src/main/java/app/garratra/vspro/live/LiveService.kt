/*
 * Runs a foreground service that validates the requested destination and encoder settings, then
 * builds an RTMP or SRT stream fed by the program video source and a gain-controlled audio mix,
 * and keeps it connected. Companion state lets callers that hold no binding push program SDP and
 * PCM, change volume and bitrate, and read diagnostics while a session runs. Most connection
 * callbacks are posted to a main-looper handler, where LiveRecovery decides whether to retry. Each
 * start, stop and failure reaches listener as a state plus an optional message.
 */
package app.garratra.vspro.live

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import com.pedro.common.ConnectChecker
import com.pedro.common.VideoCodec
import com.pedro.library.base.StreamBase
import com.pedro.library.rtmp.RtmpStream
import com.pedro.library.srt.SrtStream
import com.pedro.library.view.OrientationForced

/**
 * Streaming service. Owns the RTMP or SRT connection and encodes the
 * program output with the size, fps, bitrate and codec the user chose.
 *
 * Codec: H.264 always. H.265 when requested AND the encoder actually
 * configures on this device; otherwise H.264 with a note in the live
 * status line.
 *
 * Intent action STOP ends the stream.
 */
class LiveService : Service(), ConnectChecker {

    /**
     * Non-null from session setup until stopAll or onDestroy; a start command that finds it set is
     * refused.
     */
    private var stream: StreamBase? = null
    /**
     * Set by report("error") and reset by each start command, so stopAll can skip its "stopped"
     * report and leave the error as the last state seen.
     */
    private var failed = false
    /**
     * Connection callbacks are posted here so stream, recovery and report are touched on the main
     * thread; stopAll and onDestroy drop anything still queued.
     */
    private val callbacks = Handler(Looper.getMainLooper())

    companion object {
        const val STOP = "stop"
        @Volatile var streaming = false
            private set
        @Volatile var measuredBitrate = 0L
            private set
        @Volatile private var program: ProgramSource? = null
        @Volatile private var live: GainSource? = null
        // The EFFECTIVE codec of the active encoder ("h264"/"h265") — for
        // diagnostics. Set when the stream actually starts.
        @Volatile private var activeCodec: String = "h264"
        // Encoder settings and stream of the active live session, used for
        // diagnostics and runtime bitrate changes.
        @Volatile private var activeEncoder: LiveVideoCodec.Settings? = null
        @Volatile private var encoderStream: StreamBase? = null
        @Volatile private var codecFallback = false
        fun encoderDiagnostics(): String = activeEncoder?.diagnosticsJson() ?: "null"
        /** Apply a runtime bitrate request to the active encoder. */
        fun setBitrate(kbps: Int) {
            // Requests outside 500..20000 kb/s, or made while not streaming, are ignored; 4000
            // becomes 4,000,000 b/s for the encoder.
            if (!streaming || kbps !in 500..20000) return
            runCatching { encoderStream?.setVideoBitrateOnFly(kbps * 1000) }
        }
        // Exposed for other code; nothing in this service reads or invokes it.
        @Volatile var programPage: ((String, String?) -> Unit)? = null
        // Receives every state change ("connecting", "live", "metrics", "error", "stopped"),
        // invoked on whichever thread calls report.
        var listener: ((String, String?) -> Unit)? = null
        // Live mixer volume — adjustable while the stream runs.
        @Volatile var volume: Float = 1f
            set(v) { field = v.coerceIn(0f, 2f); live?.gain = field }
        /** Passes the page's program SDP to the program video source. */
        fun programOffer(sdp: String) { program?.offer(sdp) }
        /** Switches program-audio mode of the live mix. */
        fun programAudio(enabled: Boolean) { live?.programMode = enabled }
        /** The page's program audio PCM, handed to the live mix. */
        fun programPcm(data: ByteArray) { live?.programPcm(data) }
        // Holds no state of its own; it only formats the streaming flag with the live mix's
        // report, or a fixed text when no mix exists.
        fun audioDiagnostics(): String =
            "streaming=$streaming · " +
            (live?.diagnostics() ?: "native microphone not running")

        // Fallback wins over the active codec, so an H.265 request that ended on H.264 is named as
        // such.
        fun codecMessage(): String =
            if (codecFallback) "H.264 · H.265 unavailable on this phone"
            else if (activeCodec == "h265") "H.265 (HEVC)" else "H.264"
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onTaskRemoved(rootIntent: Intent?) {}

    // Wake lock / wifi lock held while live. Acquisition is idempotent and
    // paired with an explicit release in letSleep().
    private var cpu: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null

    /**
     * Each lock is created only when its field is null, so repeated calls hold one lock;
     * non-counted locks are freed by a single release.
     */
    private fun holdAwake() {
        if (cpu == null) {
            cpu = (getSystemService(PowerManager::class.java))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VSPStreamer:live")
                .apply { setReferenceCounted(false); acquire() }
        }
        if (wifi == null) {
            // A failure here leaves wifi null and streaming continues with only the CPU lock.
            runCatching {
                wifi = @Suppress("DEPRECATION") applicationContext
                    .getSystemService(WifiManager::class.java)
                    .createWifiLock(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                        else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        "VSPStreamer:live",
                    )
                    .apply { setReferenceCounted(false); acquire() }
            }
        }
    }

    private fun letSleep() {
        // Releasing only held locks, then nulling the fields, lets a later holdAwake create fresh
        // ones.
        runCatching { cpu?.takeIf { it.isHeld }?.release() }; cpu = null
        runCatching { wifi?.takeIf { it.isHeld }?.release() }; wifi = null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // STOP clears failed first so stopAll reports "stopped".
        if (intent?.action == STOP) { failed = false; stopAll(); return START_NOT_STICKY }
        failed = false
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The "live" channel must exist before the notification that names it is posted on
            // Android O and later.
            nm.createNotificationChannel(
                NotificationChannel("live", "Live streaming", NotificationManager.IMPORTANCE_LOW))
        }
        // Tapping Stop sends this service an intent with the STOP action, handled at the top of
        // this method.
        val stopPi = PendingIntent.getService(this, 1,
            Intent(this, LiveService::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE)
        val notif = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, "live") else Notification.Builder(this))
            .setContentTitle("VSP Streamer is live")
            .setContentText("Sending the program output · tap Stop to end")
            .setSmallIcon(android.R.drawable.presence_video_online)
            .addAction(Notification.Action.Builder(null, "Stop", stopPi).build())
            .build()
        // Decides both the foreground-service type and whether audio is prepared later.
        val audio = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Only declare microphone use when the permission is granted.
                val type = if (audio) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                startForeground(7, notif, type)
            } else {
                startForeground(7, notif)
            }
        } catch (e: Exception) {
            // A foreground-service start refusal must become a user-visible live
            // error rather than an unhandled service exception.
            report("error", "Android blocked live streaming: ${e.message}")
            stopSelf()
            return START_NOT_STICKY
        }
        val url = intent?.getStringExtra("url") ?: return START_NOT_STICKY
        val programUrl = intent.getStringExtra("programUrl") ?: return START_NOT_STICKY

        val w = intent.getIntExtra("w", 1280)
        val h = intent.getIntExtra("h", 720)
        val kbps = intent.getIntExtra("kbps", 4000)
        val codec = intent.getStringExtra("codec") ?: "h264"
        val fps = intent.getIntExtra("fps", 25)
        // A second start never replaces the running session; it only reports an error.
        if (stream != null) {
            report("error", "A live stream is already active")
            return START_NOT_STICKY
        }
        // Native validation of endpoint, program URL, canvas size, bitrate,
        // fps and codec before connecting.
        if (fps !in listOf(15, 24, 25, 30, 50) ||
            codec !in listOf("h264", "h265") ||
            !Regex("^((rtmps?|srt)://)[^\\s]+$").matches(url) ||
            w !in 320..1920 ||
            h !in 240..1920 ||
            w % 2 != 0 || h % 2 != 0 ||
            kbps !in 100..30_000 ||
            !programUrl.startsWith("https://broadcast.example/?")) {
            report("error", "Invalid stream settings")
            stopSelf()
            return START_NOT_STICKY
        }

        try {
        // Publishing the sources in the companion lets programOffer, programPcm, programAudio and
        // volume reach them during the session.
        val prog = ProgramSource(this, programUrl)
        program = prog
        val gain = GainSource().also { it.gain = volume }
        live = gain
        val s: StreamBase = when {
            // After validation any URL not starting with "srt" is RTMP or RTMPS.
            url.startsWith("srt") -> SrtStream(this, this, prog, gain)
            else -> RtmpStream(this, this, prog, gain)
        }
        stream = s

        // Pick encoder settings this device actually accepts before any
        // network session.
        val settings = LiveVideoCodec.prepare(
            codec,
            w,
            h,
            kbps,
            LiveEncoderSupport::supports,
            fps,
        ) { selected ->
            s.setVideoCodec(if (selected.codec == "h265") VideoCodec.H265 else VideoCodec.H264)
            // The encoder takes bits per second, so 4000 kb/s becomes 4,000,000.
            s.prepareVideo(selected.width, selected.height, selected.kbps * 1_000, selected.fps)
        }
        if (settings == null) {
            report("error", "This phone could not start its video encoder")
            stopAll()
            return START_NOT_STICKY
        }
        activeEncoder = settings
        activeCodec = settings.codec
        // True only when H.265 was asked for and H.264 was accepted.
        codecFallback = codec == "h265" && settings.codec == "h264"
        s.getGlInterface().setCameraOrientation(0)
        // Taller-than-wide canvases force portrait, e.g. 720x1280; square and wide canvases force
        // landscape.
        val portrait = h > w
        s.getGlInterface().forceOrientation(
            if (portrait) OrientationForced.PORTRAIT else OrientationForced.LANDSCAPE)

        // Microphone audio when permitted; otherwise the stream is video-only.
        if (audio) {
            // If audio cannot be prepared, degrade to video-only.
            val audioReady = runCatching { s.prepareAudio(48_000, true, 128 * 1000) }
                .getOrDefault(false)
            if (!audioReady) s.getStreamClient().setOnlyVideo(true)
        } else {
            s.getStreamClient().setOnlyVideo(true)
        }

        // Auto-reconnect: one SDK retry at a time, scheduled by LiveRecovery,
        // which gives up on errors a retry cannot fix.
        s.getStreamClient().setReTries(1)
        // Resets the failure count so each session's backoff starts at 3 s.
        recovery.start()
        // streaming and encoderStream are set before connecting, so setBitrate and the posted
        // callbacks treat the session as active.
        stream = s; encoderStream = s; streaming = true
        report("connecting", codecMessage())
        s.startStream(url)
        // Any exception up to here, including from startStream, goes to stopAll, which also
        // releases whatever was already acquired.
        holdAwake()
        } catch (e: Exception) {
            report("error", e.message ?: "could not start")
            stopAll()
        }
        return START_NOT_STICKY
    }

    /**
     * One instance per service; sessions share it and start() resets it.
     */
    private val recovery = LiveRecovery()

    private fun stopAll() {
        // Stopping recovery first makes any later delay() call return null, and removing queued
        // callbacks drops connection events from the ending session.
        recovery.stop()
        callbacks.removeCallbacksAndMessages(null)
        // Clearing the companion references turns setBitrate, programPcm and the volume setter's
        // gain update into no-ops once the session ends.
        encoderStream = null; activeEncoder = null
        runCatching { stream?.stopStream() }
        runCatching { stream?.release() }
        stream = null; live = null; program = null; streaming = false
        letSleep()
        // The notification is removed and the service stopped even after an error report.
        if (!failed) report("stopped", null)   // a fatal error keeps its message
        stopForeground(true); stopSelf()
    }

    /**
     * Repeats stopAll's teardown without reporting or leaving the foreground, covering destruction
     * while live.
     */
    override fun onDestroy() {
        // Release the stream and locks if the service is destroyed while live.
        recovery.stop()
        callbacks.removeCallbacksAndMessages(null)
        encoderStream = null; activeEncoder = null
        runCatching { stream?.stopStream() }
        runCatching { stream?.release() }
        stream = null; live = null; program = null; streaming = false
        letSleep()
        super.onDestroy()
    }

    private fun report(state: String, msg: String?) {
        // Must run before the listener call so a stopAll triggered by this error sees the flag.
        if (state == "error") failed = true   // the real error survives the stop
        listener?.invoke(state, msg)
    }

    // ConnectChecker (background thread)
    override fun onConnectionStarted(url: String) {}
    /**
     * Ignored after a stop; a successful connection resets the backoff before "live" is reported.
     */
    override fun onConnectionSuccess() { callbacks.post { if (streaming) { recovery.connected(); report("live", codecMessage()) } } }
    override fun onConnectionFailed(reason: String) {
        callbacks.post {
            // A null stream means the session already ended, so late failures are dropped.
            val activeStream = stream ?: return@post
            // Non-retryable reasons such as "403 Forbidden", or any reason after stop, give null
            // and end the session.
            val delayMs = recovery.delay(reason)
            if (delayMs != null) {
                activeStream.getStreamClient().setReTries(1)
                // A retry that the client refuses falls through to the same fatal error as a null
                // delay.
                if (activeStream.getStreamClient().reTry(delayMs, reason, null)) {
                    report("connecting", "Connection lost — reconnecting…")
                    return@post
                }
            }
            report("error", "Could not reconnect. Check the destination or stream key.")
            stopAll()
        }
    }
    override fun onNewBitrate(bitrate: Long) {
        // Clamp the reported bitrate to 0..100 Mb/s.
        measuredBitrate = bitrate.coerceIn(0, 100_000_000)
        if (streaming) report("metrics", null)
    }
    override fun onDisconnect() {}
    /**
     * Posted like the other callbacks and ignored once the stream is gone; the error report sets
     * failed before stopAll runs.
     */
    override fun onAuthError() { callbacks.post { if (stream != null) { report("error", "Stream key rejected"); stopAll() } } }
    override fun onAuthSuccess() {}
}
