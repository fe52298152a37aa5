package unnamed

// Suspends on one of the host view's two suspend calls, chosen by variant
class ComposeViewSuspension(private val host: ComposeHost, private val variant: Int) {
    suspend fun execute() {
        val view = host.view
        // Any variant other than 0 takes the second suspend call.
        if (variant == 0) {
            view.T.l()
        } else {
            view.U.a()
        }
    }
}
