package app.garratra.vspro.live

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

/**
 * Native file selection for WebView file inputs.
 *
 * Only trusted app pages may open the picker, and only one request may be
 * active at a time. The requesting page is recorded at launch; the result is
 * delivered only if the WebView is still on that page and the picked URI is
 * a content URI.
 */
class WebFilePicker(
    activity: AppCompatActivity,
    private val currentPage: () -> String,
) {
    private var callback: ValueCallback<Array<Uri>>? = null
    private var sourcePage = ""

    private val launcher: ActivityResultLauncher<Array<String>> = activity.registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        val pending = callback
        callback = null
        // Check the page when the result arrives, since the WebView may have navigated while the
        // picker was open.
        val sameDocument = pickerResultAllowed(sourcePage, currentPage(), uri?.scheme)
        sourcePage = ""
        // Cancelled or rejected picks still deliver null, so the page's file input is always
        // answered.
        pending?.onReceiveValue(uri?.takeIf { sameDocument }?.let { arrayOf(it) })
    }

    fun open(view: WebView, result: ValueCallback<Array<Uri>>, types: Array<String>): Boolean {
        if (!trustedAppPage(view.url.orEmpty())) return false

        // One request at a time: refuse the new one while another is pending.
        if (callback != null) {
            // The second request is answered with null but reported as handled.
            result.onReceiveValue(null)
            return true
        }
        sourcePage = view.url.orEmpty()
        callback = result

        try {
            launcher.launch(
                types
                    .flatMap { it.split(',') }
                    .map { it.trim() }
                    .filter { it.matches(Regex("^[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+*-]+$")) }
                    .ifEmpty { listOf("*/*") }
                    .toTypedArray()
            )
        } catch (error: Exception) {
            // A failed launch answers the pending callback with null and clears state.
            cancel()
        }

        return true
    }

    fun cancel() {
        callback?.onReceiveValue(null)
        callback = null
        sourcePage = ""
    }
}
