package unnamed

// Click action that does nothing
internal object NoOpAction : ClickAction {
    /**
     * Returns null rather than Unit, so callers get null back.
     */
    override fun invoke(): Any? = null
}
