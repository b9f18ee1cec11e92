/*
 * Rebuilds a Config from WorkManager input Data, using empty strings and false for missing keys.
 */
package app.ads.callback

import androidx.work.Data
import com.ai.osmos.core.Config

fun toConfig(workData: Data): Config = Config(
    workData.getString("clientId") ?: "",
    workData.getBoolean("debug", false),
    "",
    "",
    workData.getString("eventTrackingHost") ?: ""
)
