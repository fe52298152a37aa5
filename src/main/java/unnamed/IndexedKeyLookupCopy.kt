package unnamed

// Maps an item index to the key function's result for the item at that index
class IndexedKeyLookupCopy(
    private val key: ItemKeyFunction,
    private val items: List<Any>
) : ItemKeyFunction {
    override fun invoke(index: Any?): Any? {
        // Index must be a non-null Number within bounds, or this throws.
        val idx = (index as Number).toInt()
        val item = items[idx]
        return key.invoke(item)
    }
}
