/*
 * Shows the current display content full screen on black, with an optional fade or animated
 * transition and connection feedback. PlayerScreen collects three StateFlows: display state,
 * connection state and transition config. From these it picks the content to show and how to
 * reveal it, then draws a loading or clearing overlay and a status badge on top. ContentRenderer
 * routes each DisplayContent kind to its own composable and forwards the caller's video and
 * YouTube callbacks. ConnectionStatusBadge turns a ConnectionState into a coloured label.
 */
package com.velsavan.vision.desktop.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsavan.vision.client.display.DisplayState
import com.velsavan.vision.client.display.VideoPlayerControls
import com.velsavan.vision.client.mqtt.ConnectionState
import com.velsavan.vision.client.ui.buildTransitionSpec
import com.velsavan.vision.core.model.DisplayContent
import com.velsavan.vision.core.model.TransitionConfig
import com.velsavan.vision.core.model.TransitionType
import kotlinx.coroutines.flow.StateFlow

/**
 * All callbacks are passed unchanged into ContentRenderer, and contentVisible reaches only YouTube
 * content.
 */
@Composable
fun PlayerScreen(
    displayState: StateFlow<DisplayState>,
    connectionState: StateFlow<ConnectionState>,
    currentTransition: StateFlow<TransitionConfig?>,
    contentVisible: Boolean = true,
    onVideoEnded: (Long) -> Unit = {},
    onVideoPlayerReady: ((VideoPlayerControls?) -> Unit)? = null,
    onYouTubeUserPaused: (() -> Unit)? = null,
    onYouTubeUserResumed: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // collectAsState recomposes this screen whenever the flow emits a new value.
    val state by displayState.collectAsState()
    val connection by connectionState.collectAsState()

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // Determine the target content to display
        val targetContent: DisplayContent? = when (val s = state) {
            is DisplayState.Showing -> s.content
            is DisplayState.Error -> s.fallback
            else -> null
        }

        // Only use AnimatedContent when a transition is explicitly configured.
        // Without a transition, content renders on screen immediately.
        val transitionConfig by currentTransition.collectAsState()
        // A null config and TransitionType.NONE both count as no transition.
        val hasTransition = transitionConfig != null && transitionConfig!!.type != TransitionType.NONE

        // Track the previous content for cross-fade transitions between Images.
        var previousContent by remember { mutableStateOf<DisplayContent?>(null) }

        // Check if both previous and current content are ImageContent — cross-fade
        val isImageToImage = previousContent is DisplayContent.Image && targetContent is DisplayContent.Image

        // Use AnimatedContent when BOTH a transition is configured AND
        // the content is Image→Image. Without both, render directly —
        // no deferred rendering, no blank screen.
        val useAnimatedContent = hasTransition && isImageToImage

        // Track content transitions for cross-fade between ImageContent and other types.
        val contentAlpha = remember { Animatable(1f) }
        // Keyed on targetContent, so the effect restarts on every content change, and the restart
        // cancels any fade still running. It uses the hasTransition and isImageToImage values from
        // the composition that launched it. Those were computed against the old previousContent,
        // which is only replaced here.
        LaunchedEffect(targetContent) {
            val prev = previousContent
            previousContent = targetContent

            // Fade out old, fade in new on content change
            if (hasTransition && !isImageToImage && prev != null && targetContent != prev) {
                // For example, a durationMs of 1000 gives a 500 ms fade-in. The 500 fallback would
                // give 250 ms.
                val half = (transitionConfig?.durationMs ?: 500) / 2
                // Image→Other and Other→Image: the new content is already in place, so alpha
                // starts at 0 and rises to 1 over half the duration.
                if (prev is DisplayContent.Image || targetContent is DisplayContent.Image) {
                    // This runs only when one side is an Image. When neither side is, such as Web
                    // to Video, alpha keeps whatever value it already had.
                    contentAlpha.snapTo(0f)
                    contentAlpha.animateTo(1f, tween(half))
                }
            } else {
                // Forcing alpha back to 1 keeps content from staying faded when there is no
                // transition, or when an earlier fade was cut short.
                contentAlpha.snapTo(1f)
            }
        }

        // The cast below cannot fail here, because useAnimatedContent already requires
        // targetContent to be an Image. AnimatedContent hands the outgoing and incoming images to
        // buildTransitionSpec as initialState and targetState.
        if (useAnimatedContent) {
            AnimatedContent(
                targetState = targetContent as DisplayContent.Image,
                transitionSpec = {
                    buildTransitionSpec(
                        transitionConfig,
                        initialState,
                        targetState,
                    )
                },
                label = "content-transition",
            ) { content ->
                ContentRenderer(content, contentVisible, onVideoEnded, onVideoPlayerReady,
                    onYouTubeUserPaused, onYouTubeUserResumed)
            }
        } else if (targetContent != null) {
            // Direct render with cross-fade for ImageContent transitions
            Box(modifier = Modifier.fillMaxSize().alpha(contentAlpha.value)) {
                // The alpha applies to the wrapping Box. When targetContent is null, nothing is
                // drawn and only the black background shows.
                ContentRenderer(targetContent, contentVisible, onVideoEnded, onVideoPlayerReady,
                    onYouTubeUserPaused, onYouTubeUserResumed)
            }
        }

        // Overlay states (loading, clearing) on top of content
        when (state) {
            is DisplayState.Loading -> {
                // The spinner is declared after the content, so it draws above it inside the
                // parent Box.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
            is DisplayState.Clearing -> {
                // This empty Box draws nothing. Clearing maps targetContent to null, so the screen
                // shows plain black.
                Box(modifier = Modifier.fillMaxSize())
            }
            else -> {}
        }

        // Connection status badge: show in Loading, Error, or Splash.
        val showBadge = when (val s = state) {
            is DisplayState.Loading -> true
            is DisplayState.Error -> true
            is DisplayState.Showing -> s.content is DisplayContent.Splash
            is DisplayState.Clearing -> false
        }
        // The badge sits at the bottom-end corner with 16 dp padding. For Showing, it appears only
        // while the content is Splash.
        if (showBadge) {
            ConnectionStatusBadge(
                connectionState = connection,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp),
            )
        }
    }
}

/**
 * Renders the content for a [DisplayContent] without any transition wrapper.
 * Used inside AnimatedContent's content lambda and for direct rendering.
 */
@Composable
private fun ContentRenderer(
    content: DisplayContent,
    contentVisible: Boolean,
    onVideoEnded: (Long) -> Unit,
    onVideoPlayerReady: ((VideoPlayerControls?) -> Unit)? = null,
    onYouTubeUserPaused: (() -> Unit)? = null,
    onYouTubeUserResumed: (() -> Unit)? = null,
) {
    // The when has no else branch and so must cover every DisplayContent subtype. Web and Image
    // receive only their url.
    when (content) {
        is DisplayContent.Splash -> {
            SplashScreen(content.showLoading)
        }
        is DisplayContent.Image -> {
            // Image load failures are ignored, so the previous visual state stays as it is.
            ImageContent(content.url, onLoadFailed = {})
        }
        is DisplayContent.Web -> {
            WebContent(content.url)
        }
        is DisplayContent.Video -> {
            // The end callback is remembered per onVideoEnded instance, so it keeps the same
            // identity across recompositions until the caller's callback changes. It always
            // reports 0.
            val endCb = remember(onVideoEnded) { { onVideoEnded(0) } }
            VideoContent(
                content.url,
                onVideoEnded,
                endCb,
                onVideoPlayerReady,
                content.playbackId,
            )
        }
        is DisplayContent.YouTube -> {
            // This mirrors the Video branch, giving YouTube a stable callback that calls
            // onVideoEnded(0).
            val endCb = remember(onVideoEnded) { { onVideoEnded(0) } }
            YouTubeContent(
                content,
                onVideoEnded,
                endCb,
                onVideoPlayerReady,
                onUserPaused = onYouTubeUserPaused,
                onUserResumed = onYouTubeUserResumed,
                visible = contentVisible,
            )
        }
    }
}

@Composable
private fun ConnectionStatusBadge(
    connectionState: ConnectionState,
    modifier: Modifier = Modifier,
) {
    // Colours are 0xAARRGGBB literals. The when lists each ConnectionState subtype explicitly, so
    // adding a new state means adding a branch here.
    val (text, color) = when (connectionState) {
        is ConnectionState.Connected -> "Connected" to Color(0xFF4CAF50)
        is ConnectionState.Connecting -> "Connecting..." to Color(0xFFFFC107)
        is ConnectionState.Disconnected -> "Disconnected" to Color(0xFFF44336)
        is ConnectionState.AuthenticationFailed -> "Auth Failed" to Color(0xFFE53935)
        is ConnectionState.Unpaired -> "Unpaired" to Color(0xFF9E9E9E)
    }

    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = 12.sp,
    )
}
