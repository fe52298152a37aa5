/*
 * Two page-loading events: page finished and first visible.
 */
package unnamed

enum class PageLoadEvent {
    ON_PAGE_FINISHED,
    ON_FIRST_VISIBLE
}
