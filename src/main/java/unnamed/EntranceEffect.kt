package unnamed

/** How each line enters when it is shown. */
enum class EntranceEffect {
    NONE,
    FADE,
    SLIDE_UP,
    SLIDE_LEFT,
    SCALE,
    TYPEWRITER,
    KARAOKE;

    /** Localized label, resolved at call time. */
    val label: String get() = when (this) {
        NONE       -> Strings.effectNone
        FADE       -> Strings.effectFade
        SLIDE_UP   -> Strings.effectSlideUp
        SLIDE_LEFT -> Strings.effectSlideLeft
        SCALE      -> Strings.effectScale
        TYPEWRITER -> Strings.effectTypewriter
        KARAOKE    -> Strings.effectKaraoke
    }
}
