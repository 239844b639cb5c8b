/*
 * Receives string messages that the page's JavaScript sends through a CEF message router and turns
 * them into callbacks for the hosting UI. Each request is matched against fixed names or "name:"
 * prefixes. On player readiness it hands out controls that run JavaScript in the sending browser.
 * Errors go into a shared state rather than a callback, and unmatched requests are only logged.
 */
package com.velsavan.vision.desktop.ui

import androidx.compose.runtime.MutableState
import com.velsavan.vision.client.display.VideoPlayerControls
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefMessageRouterHandlerAdapter
import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger {}

internal class YouTubeMessageRouterHandler(
    private val onPlayerReady: ((VideoPlayerControls?) -> Unit)?,
    private val onEnded: ((Long) -> Unit),
    private val onUserPaused: (() -> Unit)?,
    private val onUserResumed: (() -> Unit)?,
    private val playerErrorCodeDelegate: MutableState<Int?>,
) : CefMessageRouterHandlerAdapter() {
    override fun onQuery(
        browser: CefBrowser?,
        frame: CefFrame?,
        queryId: Long,
        request: String?,
        persistent: Boolean,
        callback: CefQueryCallback?,
    ): Boolean {
        logger.info { "YouTube JS message: $request" }

        when {
            // Prefixed messages carry their value after the first colon; for example,
            // "stateChanged:1" yields state "1". This message is only logged.
            request?.startsWith("stateChanged:") == true -> {
                val state = request.substringAfter(":")
                logger.info { "YouTube state: $state" }
            }

            request == "playerReady" -> {
                logger.info { "YouTube player ready" }
                // Only pause and resume reach the page: getPosition always returns 0 and seek does
                // nothing. The lambdas capture the browser that sent this query.
                onPlayerReady?.invoke(
                    VideoPlayerControls(
                        getPosition = { 0 },
                        seek = { },
                        pause = {
                            browser?.executeJavaScript("pauseVideo()", "", 0)
                        },
                        resume = {
                            browser?.executeJavaScript("resumeVideo()", "", 0)
                        },
                    ),
                )
            }

            request?.startsWith("videoEnded:") == true -> {
                // A missing or non-numeric value, as in "videoEnded:abc", becomes 0 ms rather than
                // failing.
                val durationMs = request.substringAfter(":").toLongOrNull() ?: 0L
                logger.info { "YouTube video ended (duration=${durationMs}ms)" }
                onEnded(durationMs)
            }

            request?.startsWith("playerError:") == true -> {
                // An unparsable code is stored as 0, so observers see a non-null value either way.
                val code = request.substringAfter(":").toIntOrNull() ?: 0
                logger.error { "YouTube player error: $code" }
                playerErrorCodeDelegate.value = code
            }

            request == "userPaused" -> {
                logger.info { "YouTube paused by user" }
                onUserPaused?.invoke()
            }

            request == "userResumed" -> {
                logger.info { "YouTube resumed by user" }
                onUserResumed?.invoke()
            }
        }
        // Every query, whether matched or not, is answered with an empty success and reported as
        // handled.
        callback?.success("")
        return true
    }
}
