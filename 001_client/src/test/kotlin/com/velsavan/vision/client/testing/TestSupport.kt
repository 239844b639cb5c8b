/*
 * Shared test helpers: a settable Clock, a polling wait, a free-port finder, and a wrapper that
 * runs a mosquitto broker process and builds observer clients for it. waitUntil serves both the
 * tests and Mosquitto.start, which waits until the broker accepts TCP connections.
 */
package com.velsavan.vision.client.testing

import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.time.Clock
import kotlin.time.Instant
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/** A clock the test moves by hand. */
class TestClock(var time: Instant) : Clock {
    override fun now(): Instant = time
}

/**
 * The condition is evaluated before any sleep, so a condition that is already true returns at
 * once. Otherwise it is polled every 20 ms until check throws IllegalStateException past the
 * deadline.
 */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met within ${timeoutMs}ms" }
        Thread.sleep(20)
    }
}

/**
 * The socket is closed right away, so the port is only likely free: another process could bind it
 * before mosquitto does.
 */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** Debian's mosquitto as a child process on a loopback port (anonymous allowed on localhost). */
class Mosquitto(val port: Int = freePort()) : AutoCloseable {
    private var process: Process? = null
    val url get() = "tcp://127.0.0.1:$port"

    fun start(): Mosquitto {
        process = ProcessBuilder("/usr/sbin/mosquitto", "-p", port.toString())
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
        // The broker counts as ready once its port accepts a TCP connection, tried with a 200 ms
        // connect timeout each round.
        waitUntil {
            try {
                Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) }
                true
            } catch (e: Exception) {
                false
            }
        }
        return this
    }

    fun stop() {
        process?.let {
            it.destroy()
            // Waits at most 5 s, so stop returns even if the process has not exited yet.
            it.waitFor(5, TimeUnit.SECONDS)
        }
        process = null
    }

    override fun close() = stop()

    /** A plain Paho client that queues every payload arriving on [topic]. */
    fun observe(topic: String): Pair<MqttClient, LinkedBlockingQueue<String>> {
        val queue = LinkedBlockingQueue<String>()
        // nanoTime in the client id keeps several observers from clashing on the broker.
        val client = MqttClient(url, "observer-${System.nanoTime()}", MemoryPersistence())
        client.connect()
        // Subscribes at QoS 1, and payload bytes are decoded with the platform default charset.
        client.subscribe(topic, 1) { _, message -> queue.add(String(message.payload)) }
        return client to queue
    }
}
