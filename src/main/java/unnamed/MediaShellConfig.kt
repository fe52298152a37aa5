/*
 * Gson-mapped playback and display options, each JSON key matching its property name; every flag
 * except landscape defaults to true, and the background color defaults to a black hex string.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class MediaShellConfig(
    @SerializedName("enableAudio")
    val enableAudio: Boolean = true,
    @SerializedName("loop")
    val loop: Boolean = true,
    @SerializedName("autoPlay")
    val autoPlay: Boolean = true,
    @SerializedName("fillScreen")
    val fillScreen: Boolean = true,
    @SerializedName("landscape")
    val landscape: Boolean = false,
    @SerializedName("keepScreenOn")
    val keepScreenOn: Boolean = true,
    @SerializedName("backgroundColor")
    val backgroundColor: String = "#000000",
)
