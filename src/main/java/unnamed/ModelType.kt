/*
 * Three model categories, each of which looks up its display label and hint in Strings on every
 * read instead of storing them.
 */
package unnamed

enum class ModelType {
    TEXT,
    MULTIMODAL,
    IMAGE_GENERATION;

    val label: String
        get() = when (this) {
            TEXT -> Strings.textTypeLabel
            MULTIMODAL -> Strings.multimodalTypeLabel
            IMAGE_GENERATION -> Strings.imageGenerationTypeLabel
        }

    val hint: String
        get() = when (this) {
            TEXT -> Strings.textTypeHint
            MULTIMODAL -> Strings.multimodalTypeHint
            IMAGE_GENERATION -> Strings.imageGenerationTypeHint
        }
}
