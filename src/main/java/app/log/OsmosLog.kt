/*
 * Sends debug messages to Log.d under one of two tags, only while enabled is true.
 */
package app.log

import android.util.Log

// Debug logging, silent unless enabled.
object OsmosLog {
    var enabled = false

    fun logSdk(message: String) {
        if (enabled) Log.d("OSMOS_SDK", message)
    }

    fun logOsmos(message: String) {
        if (enabled) Log.d("OSMOS", message)
    }

}
