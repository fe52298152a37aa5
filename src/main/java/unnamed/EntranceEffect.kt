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
        NONE       -> Messages.effectNone()
        FADE       -> Messages.effectFade()
        SLIDE_UP   -> Messages.effectSlideUp()
        SLIDE_LEFT -> Messages.effectSlideLeft()
        SCALE      -> Messages.effectScale()
        TYPEWRITER -> Messages.effectTypewriter()
        KARAOKE    -> Messages.effectKaraoke()
    }
}
