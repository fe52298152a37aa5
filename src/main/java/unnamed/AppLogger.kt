package unnamed

import android.util.Log

/** The app's one logger, over android.util.Log. */
object AppLogger {
    fun v(tag: String, message: String, error: Throwable? = null) {
        Log.v(tag, message, error)
    }

    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun w(tag: String, message: String, error: Throwable? = null) {
        Log.w(tag, message, error)
    }

    fun e(tag: String, message: String, error: Throwable? = null) {
        Log.e(tag, message, error)
    }
}
