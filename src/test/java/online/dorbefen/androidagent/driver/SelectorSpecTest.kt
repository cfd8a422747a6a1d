/*
 * Checks SelectorSpec.fromJson and matches against both AccessibilityNodeInfo and IndexedNode,
 * including that a password field's text is never matched and that bad specs fail while they are
 * parsed.
 */
package online.dorbefen.androidagent.driver

import android.view.accessibility.AccessibilityNodeInfo
import java.util.regex.PatternSyntaxException
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SelectorSpecTest {
    private fun spec(json: String) = SelectorSpec.fromJson(JSONObject(json))

    @Test
    fun matchesAccessibilityNodesButNeverAPasswordsText() {
        val node = AccessibilityNodeInfo.obtain().apply {
            text = "secret"
            className = "android.widget.EditText"
            isClickable = true
        }
        // A null resource_id places no constraint, while a wrong clickable flag alone makes the
        // match fail.
        assertTrue(spec("""{"text": "secret", "class_name": "android.widget.EditText", "clickable": true, "resource_id": null}""").matches(node))
        assertFalse(spec("""{"text": "secret", "clickable": false}""").matches(node))
        node.isPassword = true
        // Once the node is a password, its text counts as empty: a substring of it misses, while
        // text "" matches.
        assertFalse(spec("""{"text_contains": "sec"}""").matches(node))
        assertTrue(spec("""{"text": ""}""").matches(node))
    }

    @Test
    fun matchesIndexedNodes() {
        val node = IndexedNode(resourceId = "app:id/battery", text = "Battery 42%", className = "android.widget.TextView", enabled = true)
        // text_regex is searched within the text, so \d+% finds 42% where the anchored pattern
        // fails; resource_id needs the whole id, unlike resource_id_contains.
        assertTrue(spec("""{"resource_id_contains": "battery", "text_regex": "\\d+%", "enabled": true}""").matches(node))
        assertTrue(spec("{}").matches(node))
        assertFalse(spec("""{"text_regex": "^\\d+%$"}""").matches(node))
        assertFalse(spec("""{"content_description_contains": "Battery"}""").matches(node))
        assertFalse(spec("""{"resource_id": "battery"}""").matches(node))
    }

    @Test
    fun aNegativeIndexOrAnInvalidRegexIsRejected() {
        assertTrue(runCatching { spec("""{"index": -1}""") }.exceptionOrNull() is IllegalArgumentException)
        assertTrue(runCatching { spec("""{"text_regex": "("}""") }.exceptionOrNull() is PatternSyntaxException)
    }
}
