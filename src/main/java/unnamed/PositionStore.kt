package unnamed

import android.content.Context

/** The bubble's dropped positions, kept in SharedPreferences under one key each. */
class PositionStore(context: Context) {
    private val prefs = context.getSharedPreferences("bubble_positions", Context.MODE_PRIVATE)

    /** The position saved under [key], or null when none was saved. */
    fun load(key: String): AlignmentBias? {
        if (!prefs.contains("$key.x") || !prefs.contains("$key.y")) return null
        return AlignmentBias(prefs.getFloat("$key.x", 0f), prefs.getFloat("$key.y", 0f))
    }

    fun save(key: String, position: AlignmentBias) {
        prefs.edit()
            .putFloat("$key.x", position.horizontalBias())
            .putFloat("$key.y", position.verticalBias())
            .apply()
    }
}
