/*
 * Names three page-load phases, each paired with a DOM event string, and resolves a raw name to a
 * phase by case-insensitive match.
 */
package unnamed

public enum class DocumentLoadPhase(
    public val jsEvent: String
) {
    DOCUMENT_START(""),
    DOCUMENT_END("DOMContentLoaded"),
    DOCUMENT_IDLE("load");

    public companion object {
        // Unknown names fall back to DOCUMENT_END.
        public fun fromName(raw: String?): DocumentLoadPhase {
            // A null raw matches no name and also ends at the fallback.
            for (phase in entries) {
                if (phase.name.equals(raw, ignoreCase = true)) {
                    return phase
                }
            }

            return DOCUMENT_END
        }
    }
}
