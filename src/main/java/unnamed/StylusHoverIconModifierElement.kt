/*
 * Compose modifier element whose node always uses PointerIcons.stylusIcon, with only the
 * touch-bounds expansion varying between instances. update reassigns the icon only when it differs
 * and then copies the expansion across. equals and hashCode depend on the expansion alone, so two
 * elements with equal expansions compare as the same modifier.
 */
package unnamed

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.TouchBoundsExpansion

class StylusHoverIconModifierElement(
    val touchBoundsExpansion: TouchBoundsExpansion?,
) : ModifierNodeElement<StylusHoverIconNode>() {
    override fun create(): StylusHoverIconNode =
        StylusHoverIconNode(
            PointerIcons.stylusIcon,
            touchBoundsExpansion,
        )

    override fun update(node: StylusHoverIconNode) {
        node.apply {
            if (icon != PointerIcons.stylusIcon) {
                icon = PointerIcons.stylusIcon
                // The icon is redisplayed only while it is already shown, so an update never makes
                // a hidden icon appear.
                if (isIconDisplayed) {
                    displayIcon()
                }
            }
            this.touchBoundsExpansion = this@StylusHoverIconModifierElement.touchBoundsExpansion
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        val otherModifier = other as? StylusHoverIconModifierElement ?: return false
        return PointerIcons.stylusIcon == PointerIcons.stylusIcon &&
            touchBoundsExpansion == otherModifier.touchBoundsExpansion
    }

    // 1022 is the fixed hash standing in for the icon.
    override fun hashCode(): Int =
        31 * (31 * 1022 + false.hashCode()) + (touchBoundsExpansion?.hashCode() ?: 0)

    override fun toString(): String =
        "StylusHoverIconModifierElement(icon=${PointerIcons.stylusIcon}, overrideDescendants=false, touchBoundsExpansion=$touchBoundsExpansion)"
}
