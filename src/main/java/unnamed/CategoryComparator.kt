package unnamed

// Compares GalleryCategory items by sortKey
class CategoryComparator : Comparator<GalleryCategory> {
    override fun compare(a: GalleryCategory, b: GalleryCategory): Int {
        // compareValues orders a null sortKey before any non-null key.
        return compareValues(a.sortKey, b.sortKey)
    }
}
