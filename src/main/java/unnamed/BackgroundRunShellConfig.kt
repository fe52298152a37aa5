/*
 * Gson-mapped settings for a background run: notification title and text default to empty, and
 * keeping the CPU awake defaults to on.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class BackgroundRunShellConfig(
    @SerializedName("notificationTitle")
    val notificationTitle: String = "",
    @SerializedName("notificationContent")
    val notificationContent: String = "",
    @SerializedName("keepCpuAwake")
    val keepCpuAwake: Boolean = true,
)
