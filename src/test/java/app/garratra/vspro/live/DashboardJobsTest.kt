/*
 * Drives DashboardActivity under Robolectric the way the hosted page and the WebView do:
 * PageChannel sends bridge messages and reads the replies, and the shadow WebView's clients are
 * called directly. start installs a keystore provider, fixes the device id and reports OpenGL ES
 * 3.0 before the activity is set up, and stop tears the activity down after each test. Each test
 * checks one job end to end, from navigation, permissions, files and fullscreen through live
 * streaming, native cameras, trials, notifications, background sessions, audio, NDI, the offline
 * cache and renderer crashes. HttpsToLoopback lets the cache test answer https requests from a
 * local HTTP server.
 */
package app.garratra.vspro.live

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ConfigurationInfo
import android.media.AudioManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.RenderProcessGoneDetail
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import keystore.AndroidKeyStoreProvider
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The network (the host's part): https requests go to a server on loopback. */
private object HttpsToLoopback {
    @Volatile private var port = 0
    private var installed = false

    @Synchronized fun route(port: Int) {
        this.port = port
        if (installed) return
        // URL.setURLStreamHandlerFactory may be set only once per JVM and throws on a second call,
        // hence the installed flag; returning null for other protocols keeps their default
        // handlers.
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                // Keeps the path and query (u.file) but swaps scheme, host and port, so an https
                // URL is fetched as plain http from loopback.
                override fun openConnection(u: URL): URLConnection = URL("http", "127.0.0.1", HttpsToLoopback.port, u.file).openConnection()
            }
        }
        installed = true
    }
}

/** One test a job of the dashboard, driven as the page and the WebView drive it. */
@RunWith(RobolectricTestRunner::class)
class DashboardJobsTest {
    private lateinit var controller: ActivityController<DashboardActivity>
    private lateinit var activity: DashboardActivity
    private val page = PageChannel()
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before fun start() {
        // These steps run before setup, which takes the activity through create, start and resume.
        AndroidKeyStoreProvider.install()
        // The script list is static, so it is emptied to keep one test's scripts out of the next.
        ShadowScriptWebView.scripts.clear()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c2e71d04b86")
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x30000 })
        controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        activity = controller.get()
        page.finishPage()
    }

    /**
     * Finishes the lifecycle so each test ends with the activity destroyed.
     */
    @After fun stop() { controller.pause().stop().destroy() }

    /**
     * A main-frame GET with a gesture and no headers, enough for the client callbacks under test.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Depth-first list of v and all its descendants, used to find buttons and WebViews in the
     * window.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Getters, so each use returns whatever client the WebView has at that moment.
     */
    private val client get() = shadowOf(page.web).webViewClient
    private val chrome get() = shadowOf(page.web).webChromeClient!!

    @Test fun dashboardOpensWithTokenPanelPermissionsAndOneReminder() {
        assertEquals(DashboardActivity.URL, shadowOf(page.web).lastLoadedUrl)
        assertTrue(page.web.settings.userAgentString.endsWith(" VSPStreamer/2.0"))
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
        assertTrue(ShadowDialog.getLatestDialog() is AlertDialog)
        // single fails the test unless exactly one such button exists.
        val retry = views(activity.window.decorView).filterIsInstance<Button>().single { it.text == "Try again" }
        // The button's parent is the error panel, which starts hidden.
        assertEquals(View.GONE, (retry.parent as View).visibility)
        client.onReceivedError(page.web, request(DashboardActivity.URL), object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        })
        PageChannel.idle()
        assertEquals(View.VISIBLE, (retry.parent as View).visibility)
        // The error page that then finishes leaves the panel up; "Try again" hides the panel, not itself.
        client.onPageFinished(page.web, DashboardActivity.URL)
        assertEquals(View.VISIBLE, (retry.parent as View).visibility)
        retry.performClick()
        assertEquals(View.GONE, (retry.parent as View).visibility)
        // The button itself stays visible; only its panel hides.
        assertEquals(View.VISIBLE, retry.visibility)
        val dialogs = ShadowDialog.getShownDialogs().size
        // Read now because the engine is checked again after the second dashboard's teardown.
        val engine = NativeCameraEngine.current!!
        val second = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        val secondWeb = views(second.get().window.decorView).filterIsInstance<WebView>().single()
        second.pause().stop().destroy()
        // Building and destroying a second dashboard shows no further dialog.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        // A destroyed dashboard frees its WebView and leaves no live-stream listener behind.
        assertTrue(shadowOf(secondWeb).wasDestroyCalled())
        assertNull(LiveService.listener)
        assertNull(LiveService.programPage)
        // Once the shared engine's teardown has run, a late NDI setting is dropped.
        assertTrue((NativeCameraEngine::class.java.getDeclaredField("exec").apply { isAccessible = true }.get(engine) as java.util.concurrent.ExecutorService)
            .awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS))
        // The test passes only if this call returns normally after exec has terminated.
        engine.configureNdi(false, 2, 2, 25, 1, null)
    }

    @Test fun navigationKeepsAppPagesAndSendsTheRestOut() {
        // Pages of the app's own site and the sign-in page stay in the WebView (false); other
        // hosts, and app-site pages such as pricing, go to an external activity (true).
        assertFalse(client.shouldOverrideUrlLoading(page.web, request("https://broadcast.example/studio")))
        assertFalse(client.shouldOverrideUrlLoading(page.web, request("https://accounts.google.com/signin")))
        assertTrue(client.shouldOverrideUrlLoading(page.web, request("https://other.example/page")))
        assertEquals("https://other.example/page", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(client.shouldOverrideUrlLoading(page.web, request("https://broadcast.example/pricing")))
        assertEquals("https://broadcast.example/pricing", shadowOf(activity).nextStartedActivity.dataString)
        shadowOf(activity).clearNextStartedActivities()
        // mailto is consumed (true), yet no activity is started for it here.
        assertTrue(client.shouldOverrideUrlLoading(page.web, request("mailto:support@broadcast.example")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // A pause and resume makes the page recheck access through evaluated script.
        controller.pause().resume()
        assertTrue(shadowOf(page.web).lastEvaluatedJavascript.contains("vsp-recheck-access"))
        // A VIEW intent for an unsupported path keeps the dashboard URL, while a studio-link join
        // path is loaded as given, query included.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://broadcast.example/other")))
        assertEquals(DashboardActivity.URL, shadowOf(page.web).lastLoadedUrl)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://broadcast.example/studio-link/join?s=1")))
        assertEquals("https://broadcast.example/studio-link/join?s=1", shadowOf(page.web).lastLoadedUrl)
    }

    @Test fun bridgeAnswersOnlyTrustedMainFrameMessages() {
        // The bridge object is injected as a start script before the page's own code runs.
        assertTrue(ShadowWebViewCompat.startScripts.last().contains("VspNative"))
        // Neither a message from another origin nor one from a subframe is answered, so the check
        // below finds no reply.
        page.send("access", "permit", JSONObject(), origin = "https://evil.example")
        page.send("access", "permit", JSONObject(), mainFrame = false)
        assertNull(page.reply("access", "permit"))
        page.send("access", "permit", JSONObject())
        // A main-frame message from the app's origin is answered, here with false.
        assertEquals(false, page.reply("access", "permit")!!.get("value"))
    }

    /**
     * Records how the chrome client answers: the resources it granted, or that it denied.
     */
    private class Request(private val from: String, private val wanted: Array<String>) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    @Test fun pagePermissionsFollowTheRuntimeGrant() {
        val foreign = Request("https://evil.example/", arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(foreign)
        // A request from a foreign origin is denied outright.
        assertTrue(foreign.denied)
        // The host answers the runtime dialog at once: nothing granted, then the camera only.
        val both = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        val refused = Request("https://broadcast.example/", both)
        chrome.onPermissionRequest(refused)
        // Denied while the runtime camera permission is still missing.
        assertTrue(refused.denied)
        // With only CAMERA granted, the video resource is granted and audio is withheld.
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA)
        val cam = Request("https://broadcast.example/", both)
        chrome.onPermissionRequest(cam)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), cam.granted)
    }

    @Test fun fileChooserReturnsThePickedFiles() {
        var picked: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        // true means the client took over the chooser and will call the callback later.
        assertTrue(chrome.onShowFileChooser(page.web, ValueCallback { picked = it }, params))
        val started = shadowOf(activity).nextStartedActivityForResult
        val file = Uri.parse("content://media/picked/1")
        // Delivers the picked content URI as the activity's result; idle then lets the callback
        // run.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(file))
        PageChannel.idle()
        assertEquals(listOf(file), picked?.toList())
    }

    @Test fun recordingIsSavedToTheGalleryStepByStep() {
        val bytes = "VSPREC".toByteArray()
        // start gives a name and the byte count; each step awaits its ack and clears the replies
        // so the next await sees a fresh one.
        page.send("file", "start", "clip:1", bytes.size)
        page.await("AndroidFile", "ack"); page.replies.clear()
        // The chunk travels as Base64 without line breaks.
        page.send("file", "chunk", Base64.encodeToString(bytes, Base64.NO_WRAP))
        page.await("AndroidFile", "ack"); page.replies.clear()
        page.send("file", "finish")
        page.await("AndroidFile", "ack")
        // clip:1 is saved as clip_1.webm, and 6 bytes round to 0 MB.
        assertEquals("Saved clip_1.webm (0 MB) to Gallery · Movies/VSP Streamer", ShadowToast.getTextOfLatestToast())
        val uri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        app.contentResolver.query(uri, null, null, null, null)?.use { c ->
            assertTrue(c.moveToFirst())
            // IS_PENDING 0 shows the entry was published once writing finished.
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)))
        }
    }

    @Test fun httpDownloadsGoToDownloads() {
        // The file name comes from the Content-Disposition header, and one request is enqueued
        // with DownloadManager.
        shadowOf(page.web).downloadListener.onDownloadStart("https://broadcast.example/get?id=7", "ua",
            "attachment; filename=\"f.pdf\"", "application/pdf", 10)
        val dm = app.getSystemService(DownloadManager::class.java)
        assertEquals(1, shadowOf(dm).requestCount)
        assertEquals("Saving f.pdf to Downloads", ShadowToast.getTextOfLatestToast())
        dm.query(DownloadManager.Query()).use { saved ->
            assertTrue(saved.moveToFirst())
            val file = saved.getString(saved.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
            assertEquals("f.pdf", Uri.parse(file).lastPathSegment)
        }
    }

    @Test fun fullscreenVideoAndBack() {
        var hidden = false
        val video = View(activity)
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        // A custom view forces sensor landscape and hides the WebView.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertEquals(View.GONE, page.web.visibility)
        // Back while fullscreen asks the page to exit fullscreen instead of leaving the activity.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(shadowOf(page.web).lastEvaluatedJavascript.contains("exitFullscreen"))
        // Hiding the custom view restores the WebView and invokes its callback.
        chrome.onHideCustomView()
        assertTrue(hidden)
        assertEquals(View.VISIBLE, page.web.visibility)
    }

    @Test fun liveStartFromThePageNeedsTheSignedPermit() {
        // Without a signed permit, a toast explains why and no service is started.
        page.send("live", "start", "rtmp://127.0.0.1/app/key", 1280, 720, 4000, "custom", "h264", 25)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("A signed Mobile Streaming permission is required"))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun programAudioDiagnosticsAnswerThePage() {
        page.send("program", "audioDiagnostics")
        // Answered from state alone while nothing is streaming.
        assertEquals("streaming=false · native microphone not running", page.reply("program", "audioDiagnostics")!!.getString("value"))
    }

    @Test fun nativeCameraOfferWithoutWebRtcReportsFailure() {
        // WebRTC is not available in the Robolectric JVM, so the offer ends in "failed".
        page.send("AndroidCam", "offer", JSONObject().put("fps", 30).toString())
        page.await("AndroidCam", "state")
        assertEquals("failed", page.reply("AndroidCam", "state")!!.getString("value"))
    }

    @Test fun hostDualCameraReportsToItsNegotiation() {
        // The reply echoes the offer id so the page can match it to its negotiation.
        page.send("AndroidHostDual", "offer", JSONObject().put("id", "h1").toString())
        val reply = page.await("AndroidHostDual", "state")
        assertEquals("h1", reply.getString("id"))
        assertEquals("failed", reply.getString("value"))
    }

    @Test fun engineIsConfiguredTakesTitlesAndReportsStatus() {
        page.send("nativeEngine", "configure", JSONObject().put("fps", 50).put("height", 1080)
            .put("layout", "single").put("sources", JSONArray(listOf(0))).toString())
        // The smallest valid title packet: a 16-byte header with a 1×1 size and a count of 4, then
        // 4 zero bytes from allocate, so count equals both 1×1×4 and the bytes left.
        page.sendBytes(java.nio.ByteBuffer.allocate(16 + 4).putInt(0x5653504E).putInt(1).putInt(1).putInt(4).array())
        assertEquals(true, page.reply("nativeEngine", "titlesAck")!!.get("value"))
        // Status is polled until it reports the configured 50 fps, since configuring completes
        // asynchronously.
        PageChannel.awaitUntil {
            page.send("nativeEngine", "status")
            page.reply("nativeEngine", "status")!!.getJSONObject("value").getInt("fps") == 50
        }
        val status = page.reply("nativeEngine", "status")!!.getJSONObject("value")
        assertEquals(true, status.get("supported"))
        // A height of 1080 gives a width of 1920, a 16:9 output.
        assertEquals(1920, status.getInt("width"))
        // A configure with only fps is rejected, and the error appears in the status.
        page.send("nativeEngine", "configure", JSONObject().put("fps", 30).toString())
        PageChannel.awaitUntil { page.reply("nativeEngine", "status")!!.getJSONObject("value").opt("error") == "Invalid native camera settings" }
    }

    @Test fun trialIdentityAndSignedProof() {
        page.send("productTrial", "identity")
        val identity = page.await("productTrial", "identity").getJSONObject("value")
        val challenge = JSONObject().put("action", "activate").put("nonce", "n".repeat(24)).put("issuedAt", 1L)
            .put("accountId", "0a1b2c3d-0000-4000-8000-000000000001").put("licenceId", "0a1b2c3d-0000-4000-8000-000000000002")
        page.send("productTrial", "sign", challenge)
        val proof = page.await("productTrial", "sign").getJSONObject("value")
        // The public key from identity is X.509 SubjectPublicKeyInfo in URL-safe Base64, and the
        // proof is checked as ECDSA over SHA-256 of the payload string.
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(
            Base64.decode(identity.getString("publicKey"), Base64.URL_SAFE)))
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(key); update(proof.getString("payload").toByteArray())
        }
        // The signature is also URL-safe Base64.
        assertTrue(verifier.verify(Base64.decode(proof.getString("signature"), Base64.URL_SAFE)))
    }

    @Test fun guestAlertNotificationAndAdmitReachThePage() {
        page.send("guestAlerts", "show", JSONObject().put("kind", "request").put("key", "k-1").put("name", "Ana"))
        val nm = app.getSystemService(NotificationManager::class.java)
        // single fails unless exactly one notification was posted.
        val posted = shadowOf(nm).allNotifications.single()
        val admit = posted.actions.single { it.title == "Admit" }
        // Handing the Admit action's saved intent back to the activity as a new intent must make
        // the page open the alert for key k-1.
        controller.newIntent(shadowOf(admit.actionIntent).savedIntent)
        assertTrue(page.evaluated("vsp-guest-alert-open") && page.evaluated("(\"k-1\")"))
    }

    @Test fun studioLinkGuestRunsInTheBackgroundUntilStoppedFromTheNotification() {
        // A landscape update locks the activity to sensor landscape.
        page.send("studioLinkOrientation", "update", true, "landscape")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        // Background mode asks for SessionService with UPDATE_GUEST; the test builds the service
        // from that intent itself, since Robolectric only records started services.
        page.send("studioLinkBackground", "update", true, true, true, false)
        val intent = shadowOf(app).nextStartedService
        assertEquals(SessionService.UPDATE_GUEST, intent.action)
        val service = Robolectric.buildService(SessionService::class.java, intent).create().startCommand(0, 1)
        assertTrue(SessionService.guestActive)
        val stop = shadowOf(service.get()).lastForegroundNotification.actions.single { it.title == "Stop" }
        // Sending the Stop action's intent to the same service ends the guest session and tells
        // the page.
        service.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        PageChannel.idle()
        assertFalse(SessionService.guestActive)
        assertTrue(page.evaluated("vsp-studio-link-background-stop"))
    }

    @Test fun talkbackRoutesToTheSpeaker() {
        page.send("talkback", "output", true)
        val audio = app.getSystemService(AudioManager::class.java)
        // Output on selects communication mode, and output off returns to normal.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        page.send("talkback", "output", false)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }

    @Test fun idlePowerStatusAndRecordingKeepTheSession() {
        page.send("idlePower", "status")
        // Status is answered by evaluating script in the page.
        assertTrue(shadowOf(page.web).lastEvaluatedJavascript.contains("vsp-idle-power"))
        page.send("idlePower", "recording", true)
        val intent = shadowOf(app).nextStartedService
        // Recording starts the session service with the recording flag set.
        assertEquals(SessionService.UPDATE_RECORDING, intent.action)
        assertTrue(intent.getBooleanExtra("recording", false))
    }

    @Test fun ndiSourcesAndFramesAreServedToThePage() {
        val titles = NdiTitleSender()
        try {
            // A local source gives the listing something to find.
            assertTrue(titles.start("VSP Page Source"))
            page.send("AndroidNdi", "available")
            assertEquals(true, page.reply("AndroidNdi", "available")!!.get("value"))
            page.send("AndroidNdi", "sources")
            assertTrue(page.reply("AndroidNdi", "sources")!!.getString("value").contains("VSP Page Source"))
            // Listing again after a disconnect takes the multicast lock that the disconnect let go.
            val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
            page.send("AndroidNdi", "disconnect")
            // The count is taken after disconnect, so the next listing must add exactly one
            // multicast lock.
            val locks = wifi.activeLockCount
            page.send("AndroidNdi", "sources")
            assertEquals(locks + 1, wifi.activeLockCount)
            // Frame polls on the app's own host are intercepted and answered here with 204 No
            // Content; the same path on another host is not intercepted (null).
            val frame = client.shouldInterceptRequest(page.web, request("https://broadcast.example/__vsp_ndi/frame?after=0"))
            assertEquals(204, frame!!.statusCode)
            assertNull(client.shouldInterceptRequest(page.web, request("https://other.example/__vsp_ndi/frame")))
        } finally {
            // Stopped in finally so the sender never outlives a failing test.
            titles.stop()
        }
    }

    @Test fun publicScreensAreServedFromTheCacheWhenOffline() {
        val body = "<html>studio</html>".toByteArray()
        // Port 0 lets the system pick a free port, and route then points https traffic at it.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/studio") { exchange ->
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        HttpsToLoopback.route(server.address.port)
        // The first fetch reaches the live server.
        val online = client.shouldInterceptRequest(page.web, request("https://broadcast.example/studio"))
        assertEquals("text/html", online!!.mimeType)
        assertArrayEquals(body, online.data.readBytes())
        // Once the server is stopped, the second fetch can only be answered from what the first
        // one left behind.
        server.stop(0)
        val offline = client.shouldInterceptRequest(page.web, request("https://broadcast.example/studio"))
        assertArrayEquals(body, offline!!.data.readBytes())
        // Pages outside the cached public screens are not intercepted.
        assertNull(client.shouldInterceptRequest(page.web, request("https://broadcast.example/pricing")))
    }

    @Test fun rendererCrashRecreatesTheActivity() {
        // Returning true tells the WebView that the app has handled the renderer's death.
        assertTrue(client.onRenderProcessGone(page.web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        PageChannel.idle()
        // Any of the three states shows that the activity is being replaced.
        assertTrue(activity.isFinishing || activity.isDestroyed || activity.isChangingConfigurations)
    }
}
