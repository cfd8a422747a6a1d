/*
 * Describes a filter over accessibility nodes in which every non-null field is a constraint, and a
 * node matches only when it meets all of them. Both matches overloads reduce their node to the
 * same strings and flags and delegate to one private comparison, so a live AccessibilityNodeInfo
 * and an IndexedNode are judged by the same rules. Selectors arrive as JSON through fromJson,
 * whose snake_case keys map onto the fields. Construction checks index and the regex before any
 * matching happens.
 */
package online.dorbefen.androidagent.driver

import android.view.accessibility.AccessibilityNodeInfo
import java.util.regex.Pattern
import org.json.JSONObject

/**
 * A null field means no constraint on that property; index defaults to 0 and takes no part in
 * matching.
 */
data class SelectorSpec(
    val resourceId: String? = null,
    val resourceIdContains: String? = null,
    val text: String? = null,
    val textContains: String? = null,
    val textRegex: String? = null,
    val contentDescription: String? = null,
    val contentDescriptionContains: String? = null,
    val className: String? = null,
    val clickable: Boolean? = null,
    val enabled: Boolean? = null,
    val selected: Boolean? = null,
    val editable: Boolean? = null,
    val scrollable: Boolean? = null,
    val visible: Boolean? = null,
    val focusable: Boolean? = null,
    val focused: Boolean? = null,
    val checkable: Boolean? = null,
    val checked: Boolean? = null,
    val longClickable: Boolean? = null,
    val index: Int = 0,
) {
    init {
        // A negative index, including one read from JSON, throws IllegalArgumentException here, so
        // fromJson fails instead of returning the selector.
        require(index >= 0) { "selector.index must be >= 0" }
        // Compile once up front so an invalid pattern fails at construction time.
        textRegex?.let { Pattern.compile(it) }
    }

    fun matches(node: AccessibilityNodeInfo): Boolean {
        // A missing id, description or class name becomes an empty string, so a node lacking one
        // never equals a non-empty exact constraint.
        val resourceId = node.viewIdResourceName.orEmpty()
        // Password field contents are never exposed for matching.
        val text = if (node.isPassword) "" else node.text?.toString().orEmpty()
        val contentDescription = node.contentDescription?.toString().orEmpty()
        val className = node.className?.toString().orEmpty()

        // This overload alone reads the live node; it snapshots each property once and passes them
        // by name to matchesValues.
        return matchesValues(
            resourceId = resourceId,
            text = text,
            contentDescription = contentDescription,
            className = className,
            clickable = node.isClickable,
            enabled = node.isEnabled,
            selected = node.isSelected,
            editable = node.isEditable,
            scrollable = node.isScrollable,
            visible = node.isVisibleToUser,
            focusable = node.isFocusable,
            focused = node.isFocused,
            checkable = node.isCheckable,
            checked = node.isChecked,
            longClickable = node.isLongClickable,
        )
    }

    /**
     * IndexedNode already holds non-null strings and flags, so they are forwarded unchanged, and
     * no password masking is applied on this path.
     */
    fun matches(node: IndexedNode): Boolean = matchesValues(
        resourceId = node.resourceId,
        text = node.text,
        contentDescription = node.contentDescription,
        className = node.className,
        clickable = node.clickable,
        enabled = node.enabled,
        selected = node.selected,
        editable = node.editable,
        scrollable = node.scrollable,
        visible = node.visible,
        focusable = node.focusable,
        focused = node.focused,
        checkable = node.checkable,
        checked = node.checked,
        longClickable = node.longClickable,
    )

    /**
     * Checks constraints in a fixed order and returns false at the first that fails; true means
     * every non-null field matched.
     */
    private fun matchesValues(
        resourceId: String,
        text: String,
        contentDescription: String,
        className: String,
        clickable: Boolean,
        enabled: Boolean,
        selected: Boolean,
        editable: Boolean,
        scrollable: Boolean,
        visible: Boolean,
        focusable: Boolean,
        focused: Boolean,
        checkable: Boolean,
        checked: Boolean,
        longClickable: Boolean,
    ): Boolean {
        // Exact checks are case-sensitive string equality: resourceId "app:id/ok" rejects a node
        // whose id is "app:id/ok_button", while resourceIdContains "ok" accepts it.
        if (resourceId != this.resourceId && this.resourceId != null) return false
        if (this.resourceIdContains != null && !resourceId.contains(this.resourceIdContains)) return false
        if (text != this.text && this.text != null) return false
        if (this.textContains != null && !text.contains(this.textContains)) return false
        // The pattern is compiled again on each call, and find() matches anywhere in the text, so
        // \d+ accepts "Pay 20 now" without anchors. Masked password text is empty, so text filters
        // cannot select a password field by its content.
        if (this.textRegex != null && !Pattern.compile(this.textRegex).matcher(text).find()) return false
        if (contentDescription != this.contentDescription && this.contentDescription != null) return false
        if (this.contentDescriptionContains != null && !contentDescription.contains(this.contentDescriptionContains)) return false
        if (className != this.className && this.className != null) return false
        // Each flag filter compares only when set: clickable = false keeps non-clickable nodes and
        // drops clickable ones.
        if (this.clickable != null && clickable != this.clickable) return false
        if (this.enabled != null && enabled != this.enabled) return false
        if (this.selected != null && selected != this.selected) return false
        if (this.editable != null && editable != this.editable) return false
        if (this.scrollable != null && scrollable != this.scrollable) return false
        if (this.visible != null && visible != this.visible) return false
        if (this.focusable != null && focusable != this.focusable) return false
        if (this.focused != null && focused != this.focused) return false
        if (this.checkable != null && checkable != this.checkable) return false
        if (this.checked != null && checked != this.checked) return false
        if (this.longClickable != null && longClickable != this.longClickable) return false
        return true
    }

    companion object {
        /**
         * A missing key and an explicit JSON null both give null, leaving that field
         * unconstrained; index falls back to 0 when absent.
         */
        fun fromJson(json: JSONObject): SelectorSpec {
            return SelectorSpec(
                resourceId = json.optNullableString("resource_id"),
                resourceIdContains = json.optNullableString("resource_id_contains"),
                text = json.optNullableString("text"),
                textContains = json.optNullableString("text_contains"),
                textRegex = json.optNullableString("text_regex"),
                contentDescription = json.optNullableString("content_description"),
                contentDescriptionContains = json.optNullableString("content_description_contains"),
                className = json.optNullableString("class_name"),
                clickable = json.optNullableBoolean("clickable"),
                enabled = json.optNullableBoolean("enabled"),
                selected = json.optNullableBoolean("selected"),
                editable = json.optNullableBoolean("editable"),
                scrollable = json.optNullableBoolean("scrollable"),
                visible = json.optNullableBoolean("visible"),
                focusable = json.optNullableBoolean("focusable"),
                focused = json.optNullableBoolean("focused"),
                checkable = json.optNullableBoolean("checkable"),
                checked = json.optNullableBoolean("checked"),
                longClickable = json.optNullableBoolean("long_clickable"),
                index = json.optInt("index", 0),
            )
        }
    }
}
