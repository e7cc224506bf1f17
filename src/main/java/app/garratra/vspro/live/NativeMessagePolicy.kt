package app.garratra.vspro.live

// Only main-frame messages are allowed, and only when both the sender origin
// and the current page are trusted app pages.
fun nativeMessageAllowed(origin: String, mainFrame: Boolean, currentPage: String): Boolean =
    mainFrame && trustedAppPage(origin) && trustedAppPage(currentPage)
