package A

import android.util.Log

/**
 * Log lines built from a fixed text and a value, as the sidebar animation controller writes them.
 */
object LogHelper {
    fun logOpenAnimation(prefix: String, suffix: String, tag: String, dashMenuPinned: Boolean) {
        Log.i(tag, "$prefix$dashMenuPinned$suffix")
    }

    fun logThemeColors(dividerLabel: String, divider: String, dividerLightLabel: String, dividerLight: String, tag: String) {
        Log.d(tag, "$dividerLabel$divider$dividerLightLabel$dividerLight")
    }

    fun logDividerDetection(count: Int, prefix: String, suffix: String, tag: String) {
        Log.d(tag, "$prefix$count$suffix")
    }
}
