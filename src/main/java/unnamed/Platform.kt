/*
 * Lists the supported platforms, each with a readable name in displayName.
 */
package unnamed

/**
 * 平台信息
 */
enum class Platform(val displayName: String) {
    ANDROID("Android"),
    IOS("iOS"),
    HARMONYOS("HarmonyOS"),
    WINDOWS("Windows"),
    MACOS("macOS"),
    LINUX("Linux"),
    CHROMEOS("ChromeOS"),
    WATCHOS("watchOS"),
    WEAROS("Wear OS"),
    TVOS("tvOS"),
}
