/*
 * Tests PackedValueCollector, which turns each emitted value into a TargetSize for a downstream
 * FlowCollector. Mode 0 takes Compose Size values and mode 1 takes PackedConstraints.
 */
package unnamed

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Constraints
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test

class PackedValueCollectorTest {
    /**
     * Each value is emitted in turn, and whatever reaches the downstream collector is returned in
     * order.
     */
    private fun collect(mode: Int, vararg values: Any): List<TargetSize> = runBlocking {
        val out = mutableListOf<TargetSize>()
        val collector = PackedValueCollector(FlowCollector { out += it }, mode)
        values.forEach { collector.emit(it) }
        out
    }

    private fun packed(c: Constraints): PackedConstraints {
        val boxed: Any = c
        // Constraints is a value class. Boxing it as Any and calling unbox-impl yields its raw
        // Long for PackedConstraints.
        return PackedConstraints(boxed.javaClass.getMethod("unbox-impl").invoke(boxed) as Long)
    }

    @Test
    fun sizesBecomeTargetsUnlessUnderHalfAPixel() {
        assertEquals(
            listOf(
                TargetSize.UNSPECIFIED,
                TargetSize(PixelDimension(100), PixelDimension(50)),
                TargetSize(UndefinedDimension, PixelDimension(20)),
            ),
            collect(0, Size.Unspecified, Size(0.4f, 10f), Size(10f, 0.4f), Size(99.6f, 50.2f), Size(Float.POSITIVE_INFINITY, 20f)),
        )
    }

    @Test
    fun constraintsGiveBoundedMaximaAndZeroNothing() {
        // Six constraints give four targets. A bounded maximum becomes a pixel size and an
        // unbounded one becomes UndefinedDimension. A zero maximum on either side emits nothing,
        // and minimums are ignored, so 3..7 × 9..9 gives 7 × 9.
        assertEquals(
            listOf(
                TargetSize(PixelDimension(100), PixelDimension(50)),
                TargetSize(UndefinedDimension, PixelDimension(50)),
                TargetSize(PixelDimension(100_000), UndefinedDimension),
                TargetSize(PixelDimension(7), PixelDimension(9)),
            ),
            collect(
                1,
                packed(Constraints(maxWidth = 100, maxHeight = 50)),
                packed(Constraints(maxHeight = 50)),
                packed(Constraints(maxWidth = 100_000)),
                packed(Constraints.fixed(0, 30)),
                packed(Constraints(maxWidth = 30, maxHeight = 0)),
                packed(Constraints(minWidth = 3, maxWidth = 7, minHeight = 9, maxHeight = 9)),
            ),
        )
    }
}
