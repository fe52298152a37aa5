package unnamed

import com.google.gson.annotations.SerializedName

/** The WEB shell's floating bubble: its label (none shows the grid icon) and its corner. */
data class BubbleShellConfig(
    @SerializedName("label")
    val label: String? = null,
    /** TOP_END or BOTTOM_START. */
    @SerializedName("alignment")
    val alignment: String = "TOP_END",
)
