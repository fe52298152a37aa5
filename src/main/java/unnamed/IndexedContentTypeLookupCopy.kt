package unnamed

// Maps an item index to the content type function's result for the item at that index
class IndexedContentTypeLookupCopy(
    private val contentType: ItemKeyFunction,
    private val items: List<Any>
) : ItemKeyFunction {
    override fun invoke(index: Any?): Any? {
        // Index must be a non-null Number within bounds; fractions are truncated.
        val idx = (index as Number).toInt()
        val item = items[idx]
        return contentType.invoke(item)
    }
}
