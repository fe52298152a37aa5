/*
 * Immutable settings for boot-time and scheduled auto-start, with each property tied to the JSON
 * key of the same name through Gson's SerializedName annotation.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class AutoStartShellConfig(
    @SerializedName("bootStartEnabled") val bootStartEnabled: Boolean = false,
    @SerializedName("scheduledStartEnabled") val scheduledStartEnabled: Boolean = false,
    @SerializedName("scheduledTime") val scheduledTime: String = "08:00",
    @SerializedName("scheduledDays") val scheduledDays: List<Int> = listOf(1, 2, 3, 4, 5, 6, 7),
    @SerializedName("scheduledRepeat") val scheduledRepeat: Boolean = true,
    @SerializedName("bootDelay") val bootDelay: Long = 5000L
)
