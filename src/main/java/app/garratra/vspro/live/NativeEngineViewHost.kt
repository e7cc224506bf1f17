/*
 * Keeps one SurfaceView per key inside the root layout and forwards each view's surface creation
 * and destruction to the attach and detach callbacks. update creates or repositions a view from a
 * NativeViewRect, a null rect removes it, and clear removes all of them. New views go in at index
 * 0, behind the root's other children.
 */
package app.garratra.vspro.live

import android.graphics.Color
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout

/**
 * Places native SurfaceViews below the WebView. The WebView background is made transparent while a
 * surface is shown and turns black again on clear.
 */
class NativeEngineViewHost(
    private val root: FrameLayout,
    private val web: WebView,
    private val attach: (slot: String, surface: Surface) -> Unit,
    private val detach: (slot: String) -> Unit
) {
    private val views = linkedMapOf<String, SurfaceView>()

    /**
     * The black root shows through wherever no surface is placed once the WebView turns
     * transparent.
     */
    init { root.setBackgroundColor(Color.BLACK) }

    fun update(key: String, rect: NativeViewRect?) {
        if (rect == null) { remove(key); return }
        var surface = views[key]
        if (surface == null) {
            surface = SurfaceView(root.context).apply {
                setZOrderOnTop(false)
                setZOrderMediaOverlay(false)
                holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(holder: SurfaceHolder) { attach(key, holder.surface) }
                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
                    override fun surfaceDestroyed(holder: SurfaceHolder) { detach(key) }
                })
            }
            views[key] = surface
            root.addView(surface, 0, FrameLayout.LayoutParams(rect.width, rect.height))
        }
        // An existing view is moved by editing its size and margins, then reassigning layoutParams
        // so the change is laid out again.
        val parameters = surface.layoutParams as FrameLayout.LayoutParams
        parameters.width = rect.width
        parameters.height = rect.height
        parameters.leftMargin = rect.x
        parameters.topMargin = rect.y
        surface.layoutParams = parameters
        surface.visibility = View.VISIBLE
        web.setBackgroundColor(Color.TRANSPARENT)
    }

    fun remove(key: String) {
        views.remove(key)?.let { surface ->
            if (surface.holder.surface != null) detach(key)
            root.removeView(surface)
        }
    }

    fun clear() {
        // The keys are copied to a list first because remove mutates the map during the iteration.
        views.keys.toList().forEach(::remove)
        web.setBackgroundColor(Color.BLACK)
    }
}
