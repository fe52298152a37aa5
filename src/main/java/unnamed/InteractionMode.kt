package unnamed

/**
 * Interaction mode
 */
enum class InteractionMode {
    /**
     * Declaration order fixes ordinal(), so keep it if values are stored by ordinal.
     */
    INTERACTIVE,

    AUTO,
}
