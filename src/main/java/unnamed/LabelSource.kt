package unnamed

/** The text the bubble shows: the configured label when one is set; none shows the grid icon. */
class LabelSource(private val configured: String?) {
    fun text(): String? = configured
}
