package unnamed

import com.google.gson.annotations.SerializedName

/** The gallery shell's settings (app_config.json's "galleryConfig"); absent keys keep these defaults. */
data class GalleryConfig(
    @SerializedName("items") val items: List<GalleryItem> = emptyList(),
    @SerializedName("categories") val categories: List<GalleryCategory> = emptyList(),
    /** LIST, TIMELINE or GRID. */
    @SerializedName("layout") val layout: String = "GRID",
    @SerializedName("gridColumns") val gridColumns: Int = 3,
    /** CUSTOM (sortIndex), DATE_DESC, DATE_ASC, NAME_ASC, NAME_DESC or TYPE. */
    @SerializedName("sortOrder") val sortOrder: String = "CUSTOM",
    /** SEQUENTIAL, SHUFFLE or SINGLE_LOOP. */
    @SerializedName("playMode") val playMode: String = "SEQUENTIAL",
    @SerializedName("autoPlay") val autoPlay: Boolean = false,
    @SerializedName("autoAdvance") val autoAdvance: Boolean = true,
    @SerializedName("loop") val loop: Boolean = false,
    @SerializedName("shuffle") val shuffle: Boolean = false,
    @SerializedName("imageDurationSeconds") val imageDurationSeconds: Int = 5,
    @SerializedName("enableAudio") val enableAudio: Boolean = true,
    @SerializedName("showTopBar") val showTopBar: Boolean = true,
    @SerializedName("showThumbnails") val showThumbnails: Boolean = true,
    @SerializedName("backgroundColor") val backgroundColor: String = "#000000",
    @SerializedName("rememberPosition") val rememberPosition: Boolean = false,
    /** Browse videos in a folder of the device (picked once) instead of the bundled items. */
    @SerializedName("useHostMedia") val useHostMedia: Boolean = false,
)
