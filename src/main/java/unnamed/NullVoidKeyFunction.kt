package unnamed

// Returns null for any item - singleton
object NullVoidKeyFunction : ItemKeyFunction {
    /**
     * Ignores its argument; every call returns null, even for null input.
     */
    override fun invoke(p1: Any?): Any? = null
}
