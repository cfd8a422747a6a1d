package online.dorbefen.androidagent.driver

import android.view.accessibility.AccessibilityWindowInfo

/** Orders windows for the snapshot topmost layer first. */
internal val snapshotLayerComparator =
    compareByDescending<AccessibilityWindowInfo> { window -> window.layer }
