package online.dorbefen.androidagent.driver

/** A node's attributes as recorded in an indexed snapshot, matched by [SelectorSpec.matches]. */
data class IndexedNode(
    val resourceId: String = "",
    val text: String = "",
    val contentDescription: String = "",
    val className: String = "",
    val clickable: Boolean = false,
    val enabled: Boolean = false,
    val selected: Boolean = false,
    val editable: Boolean = false,
    val scrollable: Boolean = false,
    val visible: Boolean = false,
    val focusable: Boolean = false,
    val focused: Boolean = false,
    val checkable: Boolean = false,
    val checked: Boolean = false,
    val longClickable: Boolean = false,
)
