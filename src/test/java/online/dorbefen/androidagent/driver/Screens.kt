package online.dorbefen.androidagent.driver

import android.app.Activity
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.Robolectric

/** The colour behind the text that [showLines] puts on screen. */
val SCREEN_BACKGROUND: Int = Color.rgb(255, 240, 200)

/**
 * From the instrumentation thread, shows an Activity with one large black TextView per line and
 * returns the views once they are laid out.
 */
fun showLines(vararg lines: String): List<TextView> {
    val instrumentation = InstrumentationRegistry.getInstrumentation()
    val views = ArrayList<TextView>()
    instrumentation.runOnMainSync {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(SCREEN_BACKGROUND) }
        for (line in lines) {
            views.add(TextView(activity).apply { text = line; textSize = 32f; setTextColor(Color.BLACK); setPadding(16, 8, 16, 8) })
            column.addView(views.last())
        }
        activity.setContentView(column)
    }
    instrumentation.waitForIdleSync()
    return views
}
