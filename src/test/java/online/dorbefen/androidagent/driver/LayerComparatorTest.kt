/*
 * Checks that forEachRootLayerComparator and snapshotLayerComparator both sort accessibility
 * windows by layer, highest first.
 */
package online.dorbefen.androidagent.driver

import android.view.accessibility.AccessibilityWindowInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LayerComparatorTest {
    @Test
    fun bothComparatorsPutTheTopmostLayerFirst() {
        // Layers 1, 3 and 2 are set through the Robolectric shadow, so an input already in either
        // order cannot pass by accident.
        val windows = listOf(1, 3, 2).map { layer -> AccessibilityWindowInfo.obtain().also { shadowOf(it).setLayer(layer) } }
        assertEquals(listOf(3, 2, 1), windows.sortedWith(forEachRootLayerComparator).map { it.layer })
        assertEquals(listOf(3, 2, 1), windows.sortedWith(snapshotLayerComparator).map { it.layer })
    }
}
