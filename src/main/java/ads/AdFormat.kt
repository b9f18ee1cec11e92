/*
 * Two values only, image or video, for what an ad view renders.
 */
package ads

/** The kind of creative an ad view shows. */
enum class AdFormat {
    IMAGE,
    VIDEO
}
