package tracking.send

import com.ai.osmos.tracking.events.RegisterEventInterface

/**
 * Each wrapper here passes null as the final argument of its register call.
 */
suspend fun RegisterEventInterface.sendAdClick(
    eventId: String,
    campaignId: String,
) = registerAdClickEvent(eventId, campaignId, null)

suspend fun RegisterEventInterface.sendAdImpression(
    eventId: String,
    campaignId: String,
    duration: Int?,
) = registerAdImpressionEvent(eventId, campaignId, duration, null)

/**
 * Seconds and durationMillis use different units; keep them in this order.
 */
suspend fun RegisterEventInterface.sendVideoProgress(
    eventId: String,
    campaignId: String,
    seconds: Int,
    durationMillis: Int,
) = registerVideoProgressEvent(eventId, campaignId, seconds, durationMillis, null)

suspend fun RegisterEventInterface.sendVideoAction(
    eventId: String,
    campaignId: String,
    seconds: Int,
    action: String,
) = registerVideoActionEvent(eventId, campaignId, seconds, action, null)
