/*
 * Runs LiveService as Robolectric builds it, with the stream settings passed as intent extras, and
 * follows it through the (state, message) pairs it gives its static listener. The RTMP tests put a
 * minimal server on a loopback port. That server completes the handshake, announces a chunk size,
 * then either parses what the service sends or just holds the socket open. Other tests drive
 * ProgramSource on the main looper's virtual clock and run the NDI sender and receiver through the
 * native libraries, which must load in the test JVM.
 */
package app.garratra.vspro.live

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Looper
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** Live output started by its own intent (behind the permit check), and NDI through the native libraries. */
@RunWith(RobolectricTestRunner::class)
class LiveAndNdiTest {
    private val states = mutableListOf<Pair<String, String?>>()
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * The listener is static, so it is set before each test and cleared after, keeping one test's
     * states out of the next.
     */
    @Before fun listen() { LiveService.listener = { s, m -> synchronized(states) { states += s to m } } }
    @After fun forget() { LiveService.listener = null }

    /**
     * Last state with this name, so a test can find a state even after later ones arrive.
     */
    private fun state(name: String) = synchronized(states) { states.lastOrNull { it.first == name } }

    /**
     * Creates the service and delivers its first start command with start id 1; the returned
     * controller lets a test send later intents or destroy it.
     */
    private fun live(url: String, programUrl: String = DashboardActivity.URL + "&program=1") =
        Robolectric.buildService(LiveService::class.java, Intent().putExtra("url", url).putExtra("programUrl", programUrl)
            .putExtra("w", 1280).putExtra("h", 720).putExtra("kbps", 4000)).create().startCommand(0, 1)

    /** An RTMP server on loopback: handshake, a Set Chunk Size of chunkSize, then then(). */
    private fun rtmpServer(chunkSize: Int, then: (DataInputStream) -> Unit): ServerSocket {
        // Port 0 picks a free port; with a backlog of one, the server handles a single connection.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            // Failures, such as the socket closing when the test ends, are swallowed so the thread
            // ends quietly.
            runCatching {
                server.accept().use { s ->
                    val input = DataInputStream(s.getInputStream())
                    // Reads C0 and C1 (1 + 1536 bytes), answers with S0 = version 3 plus S1 and S2
                    // (3072 bytes), then reads C2.
                    input.readFully(ByteArray(1537))
                    s.getOutputStream().write(byteArrayOf(3) + ByteArray(3072))
                    input.readFully(ByteArray(1536))
                    // A Set Chunk Size message: basic header 2 (chunk stream 2, full header), zero
                    // timestamp, length 4, message type 1, message stream 0, then the size as a
                    // big-endian int.
                    s.getOutputStream().write(byteArrayOf(2, 0, 0, 0, 0, 0, 4, 1, 0, 0, 0, 0) +
                        java.nio.ByteBuffer.allocate(4).putInt(chunkSize).array())
                    then(input)
                }
            }
        }
        return server
    }

    @Test fun liveSendsProgramAudioToAnRtmpServerAndStopsOnRequest() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val audioMessages = AtomicInteger()
        // The server announces a chunk size of 4096, then counts the audio messages it reads.
        rtmpServer(4096) { input ->
            while (true) {
                // Each message is read as a 12-byte full chunk header followed by its body.
                val header = ByteArray(12).also { input.readFully(it) }
                // Bytes 4..6 of the header hold the 24-bit message length.
                val length = ((header[4].toInt() and 0xFF) shl 16) or ((header[5].toInt() and 0xFF) shl 8) or (header[6].toInt() and 0xFF)
                // The client's chunk size stays at 128, so every further 128 bytes of body are
                // preceded by a one-byte continuation header: a 300-byte message takes 300 +
                // 299/128 = 302 bytes.
                input.readFully(ByteArray(length + (length - 1) / 128))
                // Message type 8 is audio.
                if (header[7].toInt() == 8) audioMessages.incrementAndGet()
            }
        }.use { server ->
            val service = live("rtmp://127.0.0.1:${server.localPort}/live/key")
            PageChannel.awaitUntil { state("live") != null }
            assertEquals("H.264", state("live")!!.second)
            // Program audio is switched on before any PCM is pushed, so the 8192-byte buffer goes
            // out as program audio and counts as one program packet.
            LiveService.programAudio(true)
            LiveService.programPcm(ByteArray(8192))
            PageChannel.awaitUntil { audioMessages.get() > 0 && LiveService.measuredBitrate > 0 }
            assertTrue(LiveService.audioDiagnostics().contains("programPackets=1"))
            LiveService.volume = 5f
            // A volume of 5 is stored as 2, the highest gain allowed.
            assertEquals(2f, LiveService.volume)
            val stop = shadowOf(service.get()).lastForegroundNotification.actions.single { it.title == "Stop" }
            // The notification's Stop action is replayed as a new start command, as if the user
            // had tapped it; the service must then report stopped and no longer stream.
            service.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
            assertEquals("stopped", states.last().first)
            assertFalse(LiveService.streaming)
        }
    }

    @Test fun liveFailsWhenTheServerAnnouncesABadChunkSize() {
        // The client refuses a chunk size of 0 and reports a lost connection; meanwhile the server
        // only keeps the socket open for three seconds.
        rtmpServer(0) { Thread.sleep(3000) }.use { server ->
            val service = live("rtmp://127.0.0.1:${server.localPort}/live/key")
            PageChannel.awaitUntil { state("connecting")?.second == "Connection lost — reconnecting…" }
            service.destroy()
        }
    }

    @Test fun liveReconnectsWhenNothingListens() {
        // The port is taken and freed again, so nothing listens on it and the connection is
        // refused.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val service = live("rtmp://127.0.0.1:$port/live/key")
        PageChannel.awaitUntil { state("connecting")?.second == "Connection lost — reconnecting…" }
        service.destroy()
    }

    @Test fun programSourceRestartedKeepsItsOwnOfferWindow() {
        val watches = AtomicInteger()
        // Counts the page calls named "watch" that the source makes; other methods are ignored.
        LiveService.programPage = { method, _ -> if (method == "watch") watches.incrementAndGet() }
        val source = ProgramSource(app, DashboardActivity.URL + "&program=1")
        val texture = SurfaceTexture(0)
        try {
            source.init(1280, 720, 25, 0)
            source.start(texture)
            // Idling the main looper advances Robolectric's clock by 5.5 s without real waiting,
            // short of the first start's 8 s timer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500))
            source.stop()
            source.start(texture)
            // Only calls made after the restart are counted.
            watches.set(0)
            // The native call still waits at 9.5 s after the first start: the first start's 8 s
            // timer does not hand the restarted source over to the page.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            assertEquals(2, watches.get())
        } finally {
            source.stop()
            LiveService.programPage = null
            texture.release()
        }
    }

    @Test fun liveRefusesAProgramPageOutsideTheApp() {
        live("srt://127.0.0.1:9000", programUrl = "https://other.example/?program=1")
        // The refusal happens during the start command itself, so the last state is already the
        // error, with no waiting.
        assertEquals("error" to "Invalid stream settings", states.last())
    }

    @Test fun ndiTitlesComeBackThroughAConnectedReceiver() {
        assertTrue(NdiNative.loaded)
        val titles = NdiTitleSender()
        val receiver = NdiReceiver(app)
        try {
            assertTrue(titles.start("VSP Titles Test"))
            // 8 header bytes and 16×16 RGBA pixels, every byte 7; the header carries 16 at offsets
            // 0 and 4, which the receiver later reports as width and height.
            val frame = ByteArray(8 + 16 * 16 * 4) { 7 }
            frame[0] = 16; frame[1] = 0; frame[2] = 0; frame[4] = 16; frame[5] = 0; frame[6] = 0
            assertTrue(titles.frame(frame))
            // sources() returns a JSON array of the names found, and the sender's name must be
            // among them.
            assertTrue("VSP Titles Test" in JSONArray(receiver.sources()).let { a -> List(a.length()) { a.getString(it) } })
            receiver.connect("VSP Titles Test", false)
            // Frame -1 is requested until the receiver answers 200, which means a frame has
            // arrived.
            PageChannel.awaitUntil { receiver.frame(-1).statusCode == 200 }
            val response = receiver.frame(-1)
            assertEquals("16", response.responseHeaders["X-W"])
            assertEquals("16", response.responseHeaders["X-H"])
            assertEquals("RGBA", response.responseHeaders["X-Fourcc"])
            // Byte 100 lies in the pixel data, which must arrive unchanged.
            assertEquals(7, response.data.readBytes()[100].toInt())
        } finally {
            titles.stop(); receiver.release()
        }
    }

    @Test fun ndiProgramCountsItsReceivers() {
        val program = NdiProgramSender()
        val receiver = NdiReceiver(app, 1)
        try {
            assertTrue(program.configure("VSP Program Test", 64, 36, 25, 1))
            receiver.connect("VSP Program Test", true)
            // The sender's connection count rises to one once the receiver connects.
            PageChannel.awaitUntil { program.connections == 1 }
        } finally {
            program.stop(); receiver.release()
        }
    }
}
