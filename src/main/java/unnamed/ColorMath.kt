package unnamed

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/** Colour arithmetic on packed ARGB ints. */
object ColorMath {
    /** [color] with its alpha channel set to [alpha] (0..255). */
    fun withAlpha(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or (alpha.coerceIn(0, 255) shl 24)

    /** The WCAG contrast ratio of two opaque colours, from 1 (same luminance) to 21 (black on white). */
    fun contrast(first: Int, second: Int): Double {
        val a = luminance(first)
        val b = luminance(second)
        return (max(a, b) + 0.05) / (min(a, b) + 0.05)
    }

    /**
     * The opaque colour actually shown when [color] is drawn over [background]: a translucent colour
     * is blended onto the background, so contrast is measured against what the eye sees.
     */
    fun ensureContrast(color: Int, background: Int): Int {
        val alpha = (color ushr 24) / 255.0
        if (alpha >= 1.0) return color
        fun mix(shift: Int): Int {
            val front = (color shr shift) and 0xFF
            val back = (background shr shift) and 0xFF
            return (front * alpha + back * (1 - alpha)).roundToInt() shl shift
        }
        return (0xFF shl 24) or mix(16) or mix(8) or mix(0)
    }

    /** WCAG relative luminance of the colour's RGB channels. */
    private fun luminance(color: Int): Double {
        fun channel(shift: Int): Double {
            val c = ((color shr shift) and 0xFF) / 255.0
            return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
        }
        return 0.2126 * channel(16) + 0.7152 * channel(8) + 0.0722 * channel(0)
    }
}
