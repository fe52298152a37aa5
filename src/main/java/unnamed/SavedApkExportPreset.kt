/*
 * Named export configuration; id and both timestamps default to fresh values at construction.
 */
package unnamed

import java.util.UUID

internal data class SavedApkExportPreset(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val config: ExportConfig,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
