/*
 * Declares the two reload choices, RESTART and TRACK, with no extra data.
 */
package unnamed

enum class ReloadMode {
    RESTART,

    TRACK,
}
