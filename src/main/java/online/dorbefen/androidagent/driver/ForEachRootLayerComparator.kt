package online.dorbefen.androidagent.driver

import android.view.accessibility.AccessibilityWindowInfo

/** Orders windows topmost layer first. */
internal val forEachRootLayerComparator =
    compareByDescending<AccessibilityWindowInfo> { window -> window.layer }
