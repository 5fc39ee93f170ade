package B

import android.util.Log

/** Logs a count between a prefix and a suffix. */
object CountLogger {
    fun log(count: Int, prefix: String, suffix: String, tag: String) {
        Log.d(tag, "$prefix$count$suffix")
    }
}
