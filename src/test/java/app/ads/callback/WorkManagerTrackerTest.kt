/*
 * Checks that WorkManagerTracker turns each reported ad event into a tagged WorkManager request,
 * and that the worker behind that request posts it to a local StubAdServer. Each test reports one
 * event of each kind, then drives the queued work. It uses WorkManager's test driver, or builds a
 * worker directly and calls doWork. It then compares the HTTP requests the server recorded and the
 * error codes that reached the registered ErrorCallback. Retry tests depend on the order in which
 * the test driver releases each pending request. The last test removes WorkManager entirely and
 * expects the tracker to report an error and send through its coroutine delegate instead.
 */
package app.ads.callback

import android.os.Looper
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import app.error.ErrorType
import com.ai.osmos.core.Config
import com.ai.osmos.tracking.tracker.workers.AdClickTrackingWorker
import com.ai.osmos.tracking.tracker.workers.ImpressionTrackingWorker
import com.ai.osmos.tracking.tracker.workers.VideoActionTrackingWorker
import com.ai.osmos.tracking.tracker.workers.VideoProgressTrackingWorker
import com.ai.osmos.utils.error.ErrorCallback
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkManagerTrackerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system pick a free port; baseUrl then reports the one actually bound, so
     * tests can run side by side.
     */
    private val server = StubAdServer.start(0, false)
    /**
     * Only the last host argument matters to these tests: every event request, including retries,
     * lands on the stub server through it.
     */
    private val config = Config("client-1", false, "", "", server.baseUrl())
    private val scope = CoroutineScope(SupervisorJob())
    /**
     * A concurrent list, because the error callback may be invoked from whatever thread the
     * tracker or a worker runs on, while the test reads it from its own thread.
     */
    private val errors = CopyOnWriteArrayList<String>()
    private val tracker = WorkManagerTracker(context, CoroutineEventTracker(scope, config), config)
    /**
     * The tags WorkManagerTracker puts on the requests for impressions, clicks, video actions and
     * video progress; runPending and pending look work up by them.
     */
    private val tags = listOf("impression_tracking", "ad_click_tracking", "video_action_tracking", "video_progress_tracking")

    @Before
    fun setUp() {
        // The test WorkManager must exist before any event is reported; otherwise the tracker
        // takes its no-WorkManager path, which is what the last test sets up on purpose.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        tracker.registerErrorCallback(ErrorCallback { code, _, _ -> errors += code })
    }

    @After
    fun tearDown() {
        // Cancelling the shared scope stops any direct sends the delegate still has in flight
        // before the server goes away.
        scope.cancel()
        server.stop()
        WorkManagerTestInitHelper.closeWorkDatabase()
    }

    /** What the views report: an impression, a click, a video action and video progress. */
    private fun trackOneOfEach() {
        tracker.reportImpression("u1", "c1")
        tracker.reportClick("u2", "c2")
        tracker.reportVideoAction(4, "u3", "c3", "mute")
        tracker.reportVideoProgress("u4", 5, 30, "c4")
    }

    /** Lets the one pending request with this tag run, and waits for its end. */
    private fun runPending(tag: String): WorkInfo {
        val workManager = WorkManager.getInstance(context)
        // single throws when there is no unfinished request or more than one, so each call must
        // follow exactly one enqueue or retry for the tag.
        val id = workManager.getWorkInfosByTag(tag).get().single { !it.state.isFinished }.id
        // Queued requests may carry an initial delay and constraints; the test driver marks both
        // as met so the work becomes runnable at once.
        WorkManagerTestInitHelper.getTestDriver(context)!!.run { setInitialDelayMet(id); setAllConstraintsMet(id) }
        // Polls for at most about 5 seconds (500 × 10 ms), idling the main looper each time so
        // posted callbacks can run while the worker finishes on its executor.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            workManager.getWorkInfoById(id).get()!!.let { if (it.state.isFinished) return it }
            Thread.sleep(10)
        }
        throw AssertionError("$tag did not finish")
    }

    /**
     * Unfinished requests for a tag, in any state; a retry shows up here as a fresh ENQUEUED
     * entry.
     */
    private fun pending(tag: String) = WorkManager.getInstance(context).getWorkInfosByTag(tag).get().filter { !it.state.isFinished }

    private fun awaitRequests(count: Int): List<StubAdServer.Recorded> {
        // Waits up to about 5 seconds for at least count requests; the failure message lists what
        // did arrive.
        repeat(500) { server.requests().let { if (it.size >= count) return it }; Thread.sleep(10) }
        throw AssertionError("got ${server.requests()}")
    }

    /** Each request as "path uclid cli_ubid client_id event_name extra values". */
    private fun sent() = awaitRequests(4).map { r ->
        listOf("uclid", "cli_ubid", "client_id", "event_name", "position", "action_type", "video_view_sec", "video_duration_sec")
            .mapNotNull(r::param).joinToString(" ", prefix = r.path + " ")
    }.sorted()

    /**
     * Sorted to match sent(). The impression's trailing 1 is its position. The video-action
     * request has no position, so the 4 after "mute" is its video_view_sec. The progress request's
     * "5 30" are video_view_sec and video_duration_sec.
     */
    private val expected = listOf(
        "/aclick u2 c2 client-1",
        "/events u1 c1 client-1 funnel_impression 1",
        "/events u3 c3 client-1 funnel_video_action mute 4",
        "/events u4 c4 client-1 funnel_video_progress 5 30",
    )

    @Test
    fun eachEventIsQueuedAndItsWorkerPostsIt() {
        trackOneOfEach()
        // Runs the four requests in tag order; each must end SUCCEEDED on its first attempt.
        tags.forEach { assertEquals(it, WorkInfo.State.SUCCEEDED, runPending(it).state) }
        assertEquals(expected, sent())
        // A successful send must not touch the error callback at all.
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun aFailedSendRetriesWithTheConfigAndBackoffThenGivesUpAfterTheMaximum() {
        // Every request the server receives from here on gets a 500 response, so every attempt
        // fails.
        server.failWith(500)
        trackOneOfEach()
        tags.forEach { tag ->
            // attempts 0 and 1 each queue the next one, 2^attempt seconds later
            listOf(2000L, 4000L).forEach { delay ->
                assertEquals(WorkInfo.State.FAILED, runPending(tag).state)
                // The follow-up request is queued with the doubled delay: 2000 ms after the first
                // failure and 4000 ms after the second.
                assertEquals(tag, delay, pending(tag).single().initialDelayMillis)
            }
            // The third attempt per tag is the last: it fails and leaves nothing pending.
            val last = runPending(tag)
            assertEquals(WorkInfo.State.FAILED, last.state)
            assertEquals(tag, emptyList<WorkInfo>(), pending(tag))
            // For the three non-impression workers, the final output records the attempt index 2,
            // counting from zero.
            if (tag != "impression_tracking") assertEquals(2, last.outputData.getInt("attempt_count", -1))
        }
        // every retry still reached the configured host with the configured client id
        val requests = server.requests()
        // Four tags with three attempts each give 12 requests.
        assertEquals(12, requests.size)
        assertTrue(requests.all { it.param("client_id") == "client-1" })
        // For attempt 9, where plain doubling would reach 512, the computed delay comes out as
        // 300.
        assertEquals(300L, ImpressionTrackingWorker.computeBackoffDelay(9))
    }

    @Test
    fun aWorkerStoppedDuringItsSendQueuesNoRetry() {
        // Holds the coroutine running doWork, so the HTTP handler can cancel it while the request
        // is still being answered.
        val running = AtomicReference<Job>()
        val host = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Cancels the worker's coroutine during its send, before the response goes out.
            createContext("/") { running.get().cancel(); it.sendResponseHeaders(200, -1); it.close() }
            start()
        }
        // Enqueues one request per tag; the test never lets WorkManager run them, so they stay
        // pending throughout.
        trackOneOfEach()
        val specs = WorkManagerImpl.getInstance(context).workDatabase.workSpecDao()
        tags.forEach { tag ->
            val spec = specs.getWorkSpec(pending(tag).single().id.toString())!!
            // Reuses the enqueued request's own input data and points only eventTrackingHost at
            // the local HTTP server.
            val input = Data.Builder().putAll(spec.input)
                .putString("eventTrackingHost", "http://127.0.0.1:${host.address.port}").build()
            @Suppress("UNCHECKED_CAST")
            val worker = TestListenableWorkerBuilder.from(context, Class.forName(spec.workerClassName) as Class<ListenableWorker>)
                .setInputData(input).build() as CoroutineWorker
            // Lazy start makes sure the job is stored in running before doWork can reach the
            // server; join then starts it and waits.
            runBlocking { launch(Dispatchers.IO, CoroutineStart.LAZY) { worker.doWork() }.also { running.set(it) }.join() }
            // Still exactly the one original pending request: the stopped worker queued no retry
            // of its own.
            assertEquals(tag, 1, pending(tag).size)
        }
        host.stop(0)
    }

    @Test
    fun unreadableWorkDataFailsWithoutSending() {
        listOf(ImpressionTrackingWorker::class.java, AdClickTrackingWorker::class.java,
            VideoActionTrackingWorker::class.java, VideoProgressTrackingWorker::class.java).forEach {
            // The input has only a uclid and a host, not the other fields the workers read.
            val worker = TestListenableWorkerBuilder.from(context, it)
                .setInputData(workDataOf("uclid" to "u1", "eventTrackingHost" to server.baseUrl())).build()
            val result = runBlocking { (worker as CoroutineWorker).doWork() }
            // Every worker must fail.
            assertTrue(it.simpleName, result is ListenableWorker.Result.Failure)
        }
        // None of the four workers made a request.
        assertEquals(emptyList<StubAdServer.Recorded>(), server.requests())
    }

    @Test
    fun withoutWorkManagerTheErrorReachesTheCallbackAndTheDelegateSends() {
        // Closing the database and clearing the delegate leaves the tracker without a WorkManager
        // instance.
        WorkManagerTestInitHelper.closeWorkDatabase()
        WorkManagerImpl.setDelegate(null)
        trackOneOfEach()
        // One WORK_MANAGER_ERROR per reported event, four in all.
        assertEquals(List(4) { ErrorType.WORK_MANAGER_ERROR.code }, errors)
        // Even so, all four events reach the server with the same parameters as the queued path.
        assertEquals(expected, sent())
    }
}
