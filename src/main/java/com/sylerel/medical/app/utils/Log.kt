/*
 * Logs through android.util.Log; isLevelEnabled asks about the fixed TAG, while e writes under
 * whatever tag the caller passes.
 */
package com.sylerel.medical.app.utils

/**
 * The app's log: writes to android.util.Log under the caller's tag.
 */
object Log {
    private const val TAG = "MedicalApp"

    fun isLevelEnabled(level: Int): Boolean = android.util.Log.isLoggable(TAG, level)

    fun e(tag: String, throwable: Throwable, message: () -> String) {
        android.util.Log.e(tag, message(), throwable)
    }
}
