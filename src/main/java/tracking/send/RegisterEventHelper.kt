/*
 * Thin suspending wrappers over RegisterEventInterface that take the client and ad identifiers
 * first and pass null as the final argument of each register call.
 */
package tracking.send

import com.ai.osmos.tracking.events.RegisterEventInterface

suspend fun RegisterEventInterface.sendAdClick(
    cliUbid: String,
    uclid: String,
) = registerAdClickEvent(cliUbid, uclid, null)

/**
 * A null position is forwarded unchanged.
 */
suspend fun RegisterEventInterface.sendAdImpression(
    cliUbid: String,
    uclid: String,
    position: Int?,
) = registerAdImpressionEvent(cliUbid, uclid, position, null)

/**
 * The viewed and total seconds go in this order.
 */
suspend fun RegisterEventInterface.sendVideoProgress(
    cliUbid: String,
    uclid: String,
    videoViewSec: Int,
    videoDurationSec: Int,
) = registerVideoProgressEvent(cliUbid, uclid, videoViewSec, videoDurationSec, null)

/**
 * Viewed seconds come before actionType, matching registerVideoActionEvent's argument order.
 */
suspend fun RegisterEventInterface.sendVideoAction(
    cliUbid: String,
    uclid: String,
    videoViewSec: Int,
    actionType: String,
) = registerVideoActionEvent(cliUbid, uclid, videoViewSec, actionType, null)
