package app.garratra.vspro.live

/** Public key of the trial identity, or "" while it is not set up yet. */
internal object PaidAuthority : () -> String {
    override fun invoke(): String {
        // Reading trialIdentity before it is assigned throws; that case yields "".
        val identity = try {
            DashboardActivity.trialIdentity
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
        return identity?.publicKey() ?: ""
    }
}
