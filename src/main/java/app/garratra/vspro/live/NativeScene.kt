package app.garratra.vspro.live

/** A program scene: layout, the camera slots it shows, and the pip corner in output fractions. */
data class NativeScene(
    val layout: String,
    val sources: List<Int>,
    val portrait: Boolean,
    val pipX: Double,
    val pipY: Double,
)

/** A rect in output fractions (0..1), origin at the bottom left as GL draws it. */
data class NativeSceneRect(val x: Double, val y: Double, val width: Double, val height: Double)
