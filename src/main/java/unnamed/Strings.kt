/*
 * Supplies every user-facing text of the app in Chinese or English, chosen by one mutable language
 * setting. Each property is a getter that calls text() on every read, so assigning currentLanguage
 * changes what all later reads return without rebuilding anything. Texts already read and stored
 * elsewhere keep the old language. The texts whose names end in Format, and muslUnsupportedAbi,
 * hold a %s placeholder that the caller fills.
 */
package unnamed

import java.util.Locale

/**
 * Only two languages exist; text() maps CHINESE to its first argument and the other value to its
 * second.
 */
enum class AppLanguage {
    CHINESE,
    ENGLISH,
}

/** The app's one text holder: every text in the language chosen by [currentLanguage]. */
object Strings {
    /**
     * Read once, when Strings is first touched: any locale whose language is zh, such as zh-CN or
     * zh-TW, gives CHINESE, and all others give ENGLISH. A later change of the system locale is
     * not followed unless this is reassigned.
     */
    var currentLanguage: AppLanguage =
        if (Locale.getDefault().language == "zh") AppLanguage.CHINESE else AppLanguage.ENGLISH

    private fun text(chinese: String, english: String): String =
        if (currentLanguage == AppLanguage.CHINESE) chinese else english

    val play get() = text("播放", "Play")
    val pause get() = text("暂停", "Pause")
    val videoLoadFailed get() = text("视频加载失败", "Video failed to load")
    val unknownError get() = text("未知错误", "Unknown error")
    val pythonRuntimeVerifyFailed get() = text("Python 运行环境校验失败", "The Python runtime failed verification")
    /**
     * The caller formats it, e.g. String.format(muslUnsupportedAbi, "x86") gives "Unsupported
     * device ABI: x86" in English.
     */
    val muslUnsupportedAbi get() = text("不支持的设备架构：%s", "Unsupported device ABI: %s")
    val dependencyDownloadChannel get() = text("依赖下载", "Dependency downloads")
    val pythonRuntimeIdle get() = text("Python 运行环境未准备", "The Python runtime is not prepared")
    val pythonRuntimePreparing get() = text("正在准备 Python 运行环境", "Preparing the Python runtime")
    val pythonRuntimeDownloadingFormat get() = text("正在下载 %s", "Downloading %s")
    val pythonRuntimeReady get() = text("Python 运行环境已就绪", "Python runtime ready")
    val requirementsUpToDate get() = text("依赖已是最新", "Requirements are up to date")
    val requirementsInstalled get() = text("依赖安装完成", "Requirements installed")
    val requirementsInstallFailed get() = text("依赖安装失败", "Requirements install failed")
    val galleryEmpty get() = text("没有可显示的内容", "Nothing to show")
    val galleryNoResults get() = text("没有匹配的结果", "No matching results")
    val libraryTitle get() = text("媒体库", "Library")
    val allVideos get() = text("全部视频", "All videos")
    val continueWatching get() = text("继续观看", "Continue watching")
    val deviceFolderTitle get() = text("设备文件夹", "Device folder")
    val folderAccessError get() = text("无法访问该文件夹", "The folder cannot be read")
    val chooseFolder get() = text("选择文件夹", "Choose folder")
    val recentVideoMissing get() = text("上次观看的视频已不存在", "The last watched video is gone")
    val emptyFolder get() = text("文件夹为空", "This folder is empty")
    val noMatchingVideos get() = text("没有匹配的视频", "No matching videos")
    val search get() = text("搜索", "Search")
    val blockedMessage get() = text("已阻止打开该链接", "This link was blocked")
    val encryptAssetFailedFormat get() = text("加密资源失败：%s", "Failed to encrypt asset: %s")
    val defaultLabel get() = text("菜单", "Menu")
    val reloadPage get() = text("刷新", "Reload")
    val goBack get() = text("返回", "Back")
    val textTypeLabel get() = text("文本", "Text")
    val textTypeHint get() = text("只处理文字", "Text in, text out")
    val multimodalTypeLabel get() = text("多模态", "Multimodal")
    val multimodalTypeHint get() = text("可理解图片和文字", "Understands images and text")
    val imageGenerationTypeLabel get() = text("图像生成", "Image generation")
    val imageGenerationTypeHint get() = text("根据文字生成图片", "Makes images from text")
    val effectNone get() = text("无", "None")
    val effectFade get() = text("淡入", "Fade")
    val effectSlideUp get() = text("上滑", "Slide up")
    val effectSlideLeft get() = text("左滑", "Slide left")
    val effectScale get() = text("缩放", "Scale")
    val effectTypewriter get() = text("打字机", "Typewriter")
    val effectKaraoke get() = text("卡拉OK", "Karaoke")
}
