package app.ads.callback

/**
 * Define this class to defer the search of the WorkManger class to runtime time.
 */
class WorkManagerAvailabilityCheck(val tracker: WorkManagerTracker) : () -> Boolean {
    /**
     * All three classes must resolve by name, or the result is false.
     */
    override fun invoke(): Boolean {
        return try {
            Class.forName("androidx.work.WorkManager")
            Class.forName("androidx.work.Data")
            Class.forName("androidx.work.CoroutineWorker")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }
}
