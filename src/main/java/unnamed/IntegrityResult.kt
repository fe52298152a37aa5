/*
 * Outcome of integrity checks: pass flag, all checks, failed ones, errors.
 */
package unnamed

internal data class IntegrityResult(
    val passed: Boolean,
    val checks: List<IntegrityCheck>,
    val failedChecks: List<IntegrityCheck>,
    val errors: List<String> = emptyList(),
) {
    val isPassed: Boolean
        get() = passed
}
