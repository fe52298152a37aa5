/*
 * A gallery entry mapped by Gson with keys matching the property names. Every parameter has a
 * default, so a key missing from the JSON keeps its default: type becomes "IMAGE", and
 * thumbnailPath and categoryId become null.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class GalleryItem(
    @SerializedName("id") val id: String = "",
    @SerializedName("assetPath") val assetPath: String = "",
    @SerializedName("type") val type: String = "IMAGE",
    @SerializedName("name") val name: String = "",
    @SerializedName("duration") val duration: Long = 0L,
    @SerializedName("thumbnailPath") val thumbnailPath: String? = null,
    @SerializedName("sortIndex") val sortIndex: Int = 0,
    @SerializedName("createdAt") val createdAt: Long = 0L,
    @SerializedName("categoryId") val categoryId: String? = null
)
