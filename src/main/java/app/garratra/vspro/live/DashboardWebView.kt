package app.garratra.vspro.live

import android.view.View
import android.webkit.WebView

/** The dashboard WebView. It reports itself visible while the screen is on
 *  or the guest service runs, whatever visibility the window passes in. */
class DashboardWebView(private val activity: DashboardActivity) : WebView(activity) {
    override fun onWindowVisibilityChanged(visibility: Int) {
        val s = activity.nativeIdleState()
        // VISIBLE is forced while either flag holds. Otherwise the window's real visibility goes
        // through unchanged.
        super.onWindowVisibilityChanged(
            if (s.screenOn || s.guestService) View.VISIBLE else visibility,
        )
    }
}
