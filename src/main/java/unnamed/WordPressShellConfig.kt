/*
 * Holds the settings for a WordPress setup as a data class that Gson maps to and from JSON. Every
 * parameter has a default, so Kotlin also generates a no-argument constructor, and Gson can keep
 * these defaults for keys missing from the JSON.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class WordPressShellConfig(
    @field:SerializedName("siteTitle") val siteTitle: String = "My Site",
    @field:SerializedName("adminUser") val adminUser: String = "admin",
    @field:SerializedName("adminEmail") val adminEmail: String = "",
    @field:SerializedName("adminPassword") val adminPassword: String = "admin",
    @field:SerializedName("themeName") val themeName: String = "",
    @field:SerializedName("plugins") val plugins: List<String> = emptyList(),
    @field:SerializedName("activePlugins") val activePlugins: List<String> = emptyList(),
    @field:SerializedName("permalinkStructure") val permalinkStructure: String = "/%postname%/",
    @field:SerializedName("siteLanguage") val siteLanguage: String = "zh_CN",
    @field:SerializedName("autoInstall") val autoInstall: Boolean = true,
    @field:SerializedName("phpPort") val phpPort: Int = 0,
    @field:SerializedName("portConflictMode") val portConflictMode: String = "AUTO_KILL",
    @field:SerializedName("customPhpExtensions") val customPhpExtensions: List<PhpExtension> = emptyList()
)
