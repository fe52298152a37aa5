package unnamed

/**
 * Whether background playback is kept alive at all ([configure]) and whether the page's media is
 * playing. [transition] turns a playing signal into the step the controller takes.
 */
class KeepAlive {
    enum class Transition {
        /** Playback started while kept alive: hold the page. */
        ARM,

        /** Playback stopped while kept alive: drop the hold. */
        RELEASE,

        /** Nothing changes. */
        NONE,
    }

    private var enabled = false

    /** The last playing state reported by the page. */
    var playing = false
        private set

    fun configure(value: Boolean) {
        enabled = value
    }

    fun keepsAlive(): Boolean = enabled

    /** Records [desired] without asking for a step (a signal that arrives while one is applied). */
    fun update(desired: Boolean) {
        playing = desired
    }

    /** Records [desired]; a change of the playing state while kept alive gives ARM or RELEASE. */
    fun transition(desired: Boolean): Transition {
        val was = playing
        playing = desired
        return when {
            !enabled || was == desired -> Transition.NONE
            desired -> Transition.ARM
            else -> Transition.RELEASE
        }
    }

    /** The page should be held: kept alive and playing. */
    fun shouldHold(): Boolean = enabled && playing

    /** Nothing holds the page: not kept alive, or not playing. */
    fun idle(): Boolean = !shouldHold()

    /** Forgets the playing state. */
    fun clear() {
        playing = false
    }
}
