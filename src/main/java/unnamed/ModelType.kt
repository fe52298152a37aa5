package unnamed

enum class ModelType {
    TEXT,
    MULTIMODAL,
    IMAGE_GENERATION;

    val label: String
        get() = when (this) {
            TEXT -> Messages.textTypeLabel()
            MULTIMODAL -> Messages.multimodalTypeLabel()
            IMAGE_GENERATION -> Messages.imageGenerationTypeLabel()
        }

    val hint: String
        get() = when (this) {
            TEXT -> Messages.textTypeHint()
            MULTIMODAL -> Messages.multimodalTypeHint()
            IMAGE_GENERATION -> Messages.imageGenerationTypeHint()
        }
}
