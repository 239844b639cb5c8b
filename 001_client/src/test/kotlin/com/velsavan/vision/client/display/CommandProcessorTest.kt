/*
 * Drives CommandProcessor from outside, as the server would. Each test publishes a serialized
 * Command on the screen's command topic or a group topic through a bare Paho client. It then reads
 * the outcome from one of these: the processor's state flows, the callbacks and handlers it was
 * given, the playlist storage and cache, or CacheEvent JSON arriving on the events topic. The
 * broker process, its log and the HTTP server that feeds the cache live in the companion object
 * and serve every test. The temp directory, coroutine scope, both MQTT clients and the processor
 * are rebuilt per test. setUp connects the screen client, starts the processor and waits for the
 * broker to log its subscription before any test publishes, since a non-retained message sent
 * earlier reaches no subscriber.
 */
package com.velsavan.vision.client.display

import com.sun.net.httpserver.HttpServer
import com.velsavan.vision.client.cache.CacheConfig
import com.velsavan.vision.client.cache.CacheStorage
import com.velsavan.vision.client.cache.ContentCacheImpl
import com.velsavan.vision.client.metrics.PerformanceCollector
import com.velsavan.vision.client.metrics.PlatformMetricsProvider
import com.velsavan.vision.client.mqtt.MqttClientConfig
import com.velsavan.vision.client.mqtt.PahoMqttClient
import com.velsavan.vision.client.playback.PlaylistState
import com.velsavan.vision.client.playback.PlaylistStorage
import com.velsavan.vision.client.screenshot.DesktopScreenshotService
import com.velsavan.vision.client.update.UpdateManager
import com.velsavan.vision.client.update.UpdateState
import com.velsavan.vision.core.model.CacheEvent
import com.velsavan.vision.core.model.CacheInventory
import com.velsavan.vision.core.model.Command
import com.velsavan.vision.core.model.CommandType
import com.velsavan.vision.core.model.ContentType
import com.velsavan.vision.core.model.DisplayContent
import com.velsavan.vision.core.model.DisplayMode
import com.velsavan.vision.core.model.OverlayLayer
import com.velsavan.vision.core.model.OverlayStyle
import com.velsavan.vision.core.model.Playlist
import com.velsavan.vision.core.model.PlaylistBlock
import com.velsavan.vision.core.model.PlaylistItem
import com.velsavan.vision.core.model.PurgeResult
import com.velsavan.vision.core.model.UpdateStatus
import com.velsavan.vision.core.mqtt.Topics
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.eclipse.paho.client.mqttv3.MqttClient as PahoClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The processor against a real mosquitto, with the real MQTT client, cache, storage and engines;
 * the test plays the server, publishing commands and reading the screen's events.
 */
class CommandProcessorTest {

    companion object {
        private const val TENANT = "acme"
        private const val SCREEN = "scr-1"
        /**
         * Counts tests so each gets its own client id; brokerLog outlives a single test, so a
         * reused id could let an older subscription line satisfy the wait in setUp.
         */
        private val clientIds = AtomicInteger()
        /**
         * Every output line of the broker, appended by the reader thread and scanned by waitFor;
         * copy-on-write, so scanning while the thread appends cannot throw
         * ConcurrentModificationException.
         */
        private val brokerLog = CopyOnWriteArrayList<String>()
        private lateinit var broker: Process
        private lateinit var http: HttpServer
        private var port = 0

        @BeforeAll
        @JvmStatic
        fun startPeers() {
            // Binds port 0 to get a free port from the OS and releases it at once, so the broker
            // can take it.
            port = ServerSocket(0).use { it.localPort }
            // -v makes the broker log connections and subscriptions, which the start and subscribe
            // waits read; stderr is merged so both streams land in one reader.
            broker = ProcessBuilder("/usr/sbin/mosquitto", "-p", port.toString(), "-v")
                .redirectErrorStream(true).start()
            // Daemon, so a reader still blocked on the stream cannot keep the JVM alive;
            // runCatching swallows whatever the read throws once the process goes away.
            Thread { runCatching { broker.inputStream.bufferedReader().forEachLine { brokerLog += it } } }
                .apply { isDaemon = true }.start()
            // Blocks until the broker prints a line containing "running", so no client connects
            // before it listens.
            waitFor { brokerLog.any { it.contains("running") } }
            http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            // Answers every path with 200 and the same 64 bytes, the values 0 to 63, so any URL on
            // this server is a downloadable item for the cache.
            http.createContext("/") { exchange ->
                val body = ByteArray(64) { it.toByte() }
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            http.start()
        }

        @AfterAll
        @JvmStatic
        fun stopPeers() {
            // Stops the HTTP server with no grace delay, then ends the broker and waits up to five
            // seconds for it to exit.
            http.stop(0)
            broker.destroy()
            broker.waitFor(5, TimeUnit.SECONDS)
        }

        /**
         * Polls every 20 ms and throws IllegalStateException("timed out") once ten seconds pass
         * without the condition turning true; tests also use it for cache, callback and broker log
         * checks.
         */
        private fun waitFor(condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 10_000
            while (!condition()) {
                check(System.currentTimeMillis() < deadline) { "timed out" }
                Thread.sleep(20)
            }
        }
    }

    @TempDir
    lateinit var dir: Path

    /**
     * SupervisorJob, so one failing child does not cancel the others; cancelled last in tearDown.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val clientId = "desktop-test-${clientIds.incrementAndGet()}"
    /**
     * Raw event payloads, filled on the Paho callback thread and drained in order by nextEvent.
     */
    private val events = LinkedBlockingQueue<String>()
    private val unpairReasons = CopyOnWriteArrayList<String?>()
    /**
     * Lenient, so event and payload JSON carrying fields the model lacks still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private lateinit var client: PahoMqttClient
    private lateinit var server: PahoClient
    private lateinit var cache: ContentCacheImpl
    private lateinit var storage: PlaylistStorage
    private lateinit var processor: CommandProcessor

    /**
     * Any path works because the HTTP server ignores it; the port is read from the running server.
     */
    private val imageUrl get() = "http://127.0.0.1:${http.address.port}/a.jpg"

    @BeforeEach
    fun setUp() {
        val brokerUrl = "tcp://127.0.0.1:$port"
        client = PahoMqttClient(MqttClientConfig(brokerUrl, "screen", "secret", clientId, TENANT, SCREEN, "portal-1"))
        val cacheDir = dir.resolve("cache").toString()
        // Cache and storage both live under the per-test temp dir, so no content or saved playlist
        // leaks between tests; 10_000_000 bytes is far above the one 64-byte item.
        cache = ContentCacheImpl(CacheStorage(cacheDir), CacheConfig(10_000_000, cacheDir), coroutineScope = scope)
        storage = PlaylistStorage(dir.resolve("storage").toString())
        // Records reasons instead of unpairing, for the unpair test.
        val unpairHandler = object : UnpairHandler {
            override suspend fun onUnpair(reason: String?) { unpairReasons += reason }
        }
        // Never downloads anything. Each call runs through DOWNLOADING, DOWNLOADED, INSTALLING and
        // FAILED without suspending, and the update test expects these as four events in that
        // order.
        val updateManager = object : UpdateManager {
            override suspend fun handleUpdateCommand(
                version: String, downloadUrl: String, mandatory: Boolean, scheduledAt: Long?, expectedChecksum: String?,
            ) {
                // Passes through its states back to back, as a fast download and a failed install do.
                for (status in listOf(UpdateStatus.DOWNLOADING, UpdateStatus.DOWNLOADED, UpdateStatus.INSTALLING)) {
                    state.value = UpdateState(status, version)
                }
                state.value = UpdateState(UpdateStatus.FAILED, version, errorMessage = "no installer")
            }
            override fun cancelUpdate() {}
            override val state = MutableStateFlow(UpdateState())
        }
        processor = CommandProcessor(client, cache, unpairHandler, storage, DesktopScreenshotService(), updateManager, "portal-1")

        // The test's own client, acting as the server, with in-memory persistence so nothing is
        // written to disk; its id is built from clientId so it stays unique too.
        server = PahoClient(brokerUrl, "server-$clientId", MemoryPersistence())
        server.connect()
        // QoS 1 on the events topic; the callback only stores the payload text.
        server.subscribe(Topics.events(TENANT, SCREEN), 1) { _, message -> events += String(message.payload) }

        // The screen client must be connected before the processor starts, since the processor
        // subscribes through it.
        runBlocking { client.connect() }
        processor.start(TENANT, SCREEN, null, scope)
        // Waits for the broker's verbose line showing this client subscribed to the command topic
        // at QoS 1; without it a test's first send can race the subscription and be lost.
        waitFor { brokerLog.any { it.contains("$clientId 1 ${Topics.commands(TENANT, SCREEN)}") } }
    }

    @AfterEach
    fun tearDown() {
        // The processor stops before its client disconnects, then the server client goes, and the
        // scope is cancelled last so anything still running in it ends.
        processor.stop()
        runBlocking { client.disconnect() }
        server.disconnect()
        server.close()
        scope.cancel()
    }

    /**
     * Publishes a Command as the server would. The payload string must parse to a JSON object or
     * jsonObject throws, expires is absolute epoch milliseconds, and topic defaults to this
     * screen's command topic.
     */
    private fun send(
        type: CommandType,
        payload: String,
        expires: Long? = null,
        topic: String = Topics.commands(TENANT, SCREEN),
    ) {
        // The id comes from System.nanoTime, so repeated sends within one test get distinct ids.
        val command = Command(
            id = "cmd-${System.nanoTime()}",
            type = type,
            timestamp = Clock.System.now().toEpochMilliseconds(),
            expires = expires,
            payload = Json.parseToJsonElement(payload).jsonObject,
        )
        // QoS 1 and not retained, so the broker does not keep the command and replay it to a later
        // test's subscription.
        server.publish(topic, Json.encodeToString(Command.serializer(), command).toByteArray(), 1, false)
    }

    /**
     * Returns the first value matching predicate; on a StateFlow the current value is tested
     * first, and after ten seconds the wait fails with a timeout.
     */
    private fun <T> awaitValue(flow: Flow<T>, predicate: (T) -> Boolean): T =
        runBlocking { withTimeout(10_000) { flow.first(predicate) } }

    /**
     * Null for any state other than Showing, and for shown content whose playlistItemId is null.
     */
    private fun DisplayState.itemId(): String? = (this as? DisplayState.Showing)?.content?.playlistItemId

    /**
     * Takes the next event payload, waiting up to ten seconds; checkNotNull turns a timeout into
     * IllegalStateException rather than a decode of null.
     */
    private fun nextEvent(): CacheEvent =
        json.decodeFromString(CacheEvent.serializer(), checkNotNull(events.poll(10, TimeUnit.SECONDS)))

    /**
     * Preloads imageUrl and waits until the inventory counts one item, so later commands find it
     * already cached.
     */
    private fun cacheImage() {
        cache.preload(listOf(PlaylistItem(contentType = ContentType.IMAGE, url = imageUrl)))
        waitFor { runBlocking { cache.getInventory().totalCount } == 1 }
    }

    @Test
    fun `a playlist's items reach displayState in order, and it is saved`() {
        // UNDISPATCHED runs the block up to its first suspension at once, so the collector is
        // subscribed before send; otherwise i1 could be shown and replaced before collection
        // starts.
        val shownIds = scope.async(start = CoroutineStart.UNDISPATCHED) {
            withTimeout(10_000) {
                // Non-showing states are dropped and repeats of one item collapsed, so with
                // one-second durations the list is i1 then i2.
                processor.displayState
                    .mapNotNull { it.itemId() }
                    .distinctUntilChanged().take(2).toList()
            }
        }
        send(
            CommandType.PLAYLIST,
            """{"id":"pl-1","version":3,"blocks":[{"name":"main","position":0,"items":[
               {"id":"i1","contentType":"IMAGE","url":"$imageUrl","duration":1},
               {"id":"i2","contentType":"URL","url":"http://localhost/page","duration":1}]}]}""",
        )

        assertEquals(listOf("i1", "i2"), runBlocking { shownIds.await() })
        // The playlist is persisted as well as played.
        assertEquals("pl-1", storage.load()?.id)
        assertEquals(PlaybackControlState.PLAYING, processor.playbackControlState.value)
    }

    @Test
    fun `a display command shows its item from the cache, then the splash`() {
        cacheImage()
        send(CommandType.DISPLAY, """{"contentType":"IMAGE","url":"$imageUrl","duration":1}""")

        // The shown image url is a path under the temp dir, the cached file, while
        // currentDisplayContent keeps the url from the command.
        val image = awaitValue(processor.displayState) { it is DisplayState.Showing && it.content is DisplayContent.Image }
        assertTrue(((image as DisplayState.Showing).content as DisplayContent.Image).url.startsWith(dir.toString()))
        assertEquals(imageUrl, (processor.currentDisplayContent.value as DisplayContent.Image).url)
        // After the one-second duration both flows fall back to Splash().
        awaitValue(processor.displayState) { it == DisplayState.Showing(DisplayContent.Splash()) }
        assertEquals(DisplayContent.Splash(), processor.currentDisplayContent.value)
    }

    @Test
    fun `identify shows the screen's info, pauses the video and clears after its duration`() {
        val calls = CopyOnWriteArrayList<String>()
        // Both hooks only record the call, so the order of pause and resume can be checked.
        processor.setPauseVideo { calls += "pause" }
        processor.setResumeVideo { calls += "resume" }
        send(
            CommandType.SYSTEM,
            """{"action":"identify","duration":1,"screenName":"Lobby","screenPublicId":"$SCREEN","tenantName":"Acme"}""",
        )

        // By the time identify info is published, pause has been called and resume has not.
        assertEquals(IdentifyInfo("Lobby", SCREEN, "Acme"), awaitValue(processor.identifyState) { it != null })
        assertEquals(listOf("pause"), calls)
        // Resume comes only after the one-second duration, and by then identifyState is already
        // null.
        waitFor { calls.size == 2 }
        assertNull(processor.identifyState.value)
        assertEquals(listOf("pause", "resume"), calls)
    }

    @Test
    fun `a display mode command becomes the requested display mode`() {
        // The value fullscreen is expected to arrive as DisplayMode.FULLSCREEN.
        send(CommandType.SYSTEM, """{"action":"display_mode","display_mode":"fullscreen"}""")

        awaitValue(processor.requestedDisplayMode) { it == DisplayMode.FULLSCREEN }
    }

    @Test
    fun `an announcement becomes the active overlay in its type's style`() {
        // A 60-second duration keeps the overlay active while it is read; type ALERT is expected
        // to give TOP_BANNER on the ANNOUNCEMENT layer.
        send(CommandType.ANNOUNCEMENT, """{"message":"Fire drill at noon","type":"ALERT","durationMs":60000}""")

        val overlay = awaitValue(processor.activeOverlay) { it != null }!!
        assertEquals("Fire drill at noon", overlay.message)
        assertEquals(OverlayStyle.TOP_BANNER, overlay.style)
        assertEquals(OverlayLayer.ANNOUNCEMENT, overlay.layer)
    }

    @Test
    fun `a cache inventory request is answered by a CacheEvent on the events topic`() {
        cacheImage()
        // Answered on the events topic, not by a state change.
        send(CommandType.CACHE, """{"action":"get_inventory"}""")

        val event = nextEvent()
        assertEquals("cache_inventory", event.type)
        val inventory = json.decodeFromJsonElement(CacheInventory.serializer(), event.payload)
        // Only the one preloaded item, listed by its original url.
        assertEquals(listOf(imageUrl), inventory.items.map { it.url })
    }

    @Test
    fun `an update command publishes every state the update passes through`() {
        send(CommandType.SYSTEM, """{"action":"update","version":"2.2.0","download_url":"http://127.0.0.1/p.msix"}""")

        // Four events, each awaited up to ten seconds in turn.
        val types = List(4) { nextEvent().type }
        assertEquals(listOf("update_downloading", "update_downloaded", "update_installing", "update_failed"), types)
    }

    @Test
    fun `a purge spares the item on screen, which stays locked`() {
        cacheImage()
        // A 30-second duration keeps the image on screen while the purge runs.
        send(CommandType.DISPLAY, """{"contentType":"IMAGE","url":"$imageUrl","duration":30}""")
        awaitValue(processor.displayState) { it is DisplayState.Showing }
        send(CommandType.CACHE, """{"action":"purge_all"}""")

        // The purge reports zero removals and the single cached item remains, because the item on
        // screen is locked.
        val result = json.decodeFromJsonElement(PurgeResult.serializer(), nextEvent().payload)
        assertEquals(0, result.itemsRemoved)
        assertEquals(1, runBlocking { cache.getInventory().totalCount })
    }

    @Test
    fun `an unpair command hands its reason to the unpair handler`() {
        send(CommandType.UNPAIR, """{"reason":"screen deleted"}""")

        // The handler runs asynchronously, so the test polls for it.
        waitFor { unpairReasons.isNotEmpty() }
        assertEquals(listOf<String?>("screen deleted"), unpairReasons)
    }

    @Test
    fun `expired and unreadable commands change nothing, and later commands still work`() {
        // Reads the processor's error count through a collector backed by the temp dir.
        val collector = PerformanceCollector.from(PlatformMetricsProvider(dir.toString()))
        processor.setPerformanceCollector(collector)
        // Expired one second before it is sent, so it must be dropped unhandled.
        send(
            CommandType.PLAYLIST,
            """{"id":"old","blocks":[{"name":"b","position":0,"items":[{"id":"x","contentType":"IMAGE","url":"$imageUrl"}]}]}""",
            expires = Clock.System.now().toEpochMilliseconds() - 1_000,
        )
        // Raw bytes that are not Command JSON at all.
        server.publish(Topics.commands(TENANT, SCREEN), "not a command".toByteArray(), 1, false)
        var errors = 0
        // errorCount is summed over repeated collect calls until the total is exactly one. Only
        // the unreadable payload may count as an error, and a total that jumped past one would run
        // into the timeout.
        waitFor {
            errors += collector.collect().errorCount
            errors == 1
        }
        // A valid command after both shows that processing did not stop.
        send(CommandType.SYSTEM, """{"action":"display_mode","display_mode":"maximized"}""")

        awaitValue(processor.requestedDisplayMode) { it == DisplayMode.MAXIMIZED }
        // Nothing from the expired playlist reached the screen, the playback engine or storage.
        assertEquals(DisplayState.Loading, processor.displayState.value)
        assertEquals(PlaylistState.Idle, processor.playlistState.value)
        assertFalse(storage.hasSavedPlaylist())
    }

    @Test
    fun `group commands follow the group subscription, and the old group is left`() {
        // Subscribes to g1's group topic; the call suspends, so runBlocking waits for it to
        // finish.
        runBlocking { processor.updateGroupSubscription("g1") }
        send(CommandType.SYSTEM, """{"action":"display_mode","display_mode":"maximized"}""", topic = Topics.groupCommands(TENANT, "g1"))
        awaitValue(processor.requestedDisplayMode) { it == DisplayMode.MAXIMIZED }

        // Switching to g2 must also leave g1.
        runBlocking { processor.updateGroupSubscription("g2") }
        // Published to the old group before the g2 command, so once WINDOWED shows up, a null
        // overlay means the announcement was dropped.
        send(CommandType.ANNOUNCEMENT, """{"message":"old group","type":"ALERT","durationMs":60000}""", topic = Topics.groupCommands(TENANT, "g1"))
        send(CommandType.SYSTEM, """{"action":"display_mode","display_mode":"windowed"}""", topic = Topics.groupCommands(TENANT, "g2"))

        awaitValue(processor.requestedDisplayMode) { it == DisplayMode.WINDOWED }
        assertNull(processor.activeOverlay.value)
    }

    @Test
    fun `pause keeps the video position, resume seeks back to it, and a video's end moves on`() {
        val seeks = CopyOnWriteArrayList<Long>()
        // The video position is fixed at 4200 ms, and every seek is recorded.
        processor.setGetCurrentVideoPosition { 4_200L }
        processor.setSeekVideoTo { seeks += it }
        // Both items last 60 seconds, so during the test only pause, resume and onVideoEnded move
        // playback.
        send(
            CommandType.PLAYLIST,
            """{"id":"pl-2","blocks":[{"name":"main","position":0,"items":[
               {"id":"v1","contentType":"VIDEO","url":"http://localhost/v.mp4","duration":60},
               {"id":"i2","contentType":"URL","url":"http://localhost/page","duration":60}]}]}""",
        )
        awaitValue(processor.displayState) { it.itemId() == "v1" }
        awaitValue(processor.playbackControlState) { it == PlaybackControlState.PLAYING }

        // Pausing reads the position through the getter.
        processor.pause()
        awaitValue(processor.playbackControlState) { it == PlaybackControlState.PAUSED }
        processor.resume()
        // Resume has already sought back to the 4200 ms taken at pause when it returns, before
        // PLAYING is seen.
        assertEquals(listOf(4_200L), seeks)
        awaitValue(processor.playbackControlState) { it == PlaybackControlState.PLAYING }

        // Repeated until taken: the resumed engine clears the signal when its wait begins.
        waitFor {
            processor.onVideoEnded()
            processor.displayState.value.itemId() == "i2"
        }
    }

    @Test
    fun `a saved playlist plays again at start`() {
        // A playlist saved before the processor has been sent any command.
        val item = PlaylistItem(id = "s1", contentType = ContentType.URL, url = "http://localhost/page", duration = 60)
        storage.save(Playlist(id = "saved", blocks = listOf(PlaylistBlock(name = "b", position = 0, items = listOf(item)))))

        // Starts playback from storage in the given scope, with no MQTT command involved.
        processor.startSavedPlaylist(scope)

        awaitValue(processor.displayState) { it.itemId() == "s1" }
    }
}
