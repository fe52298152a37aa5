package unnamed

/**
 * 结构化的插件载荷，包含插件及其脚本、样式和面板 HTML 文本。
 */
data class PluginPayload(
    val plugin: Plugin,
    val mainJs: String = "",
    val css: String = "",
    val panelHtml: String = ""
)
