/*
 * Shows a remote image scaled to fit, with a spinner while Coil reports Loading, and swaps to the
 * splash screen when fifteen seconds pass without Success or Error. Coil's onState callback writes
 * loadState, which both the spinner and the timer read, and onLoadFailed runs on an Error or on
 * the timeout.
 */
package com.velsavan.vision.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.runtime.LaunchedEffect
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

@Composable
fun ImageContent(url: String, modifier: Modifier = Modifier, onLoadFailed: () -> Unit = {}) {
    // Keyed on url, so a new url starts again from null and timedOut from false; the effect below
    // restarts for the same key.
    var loadState by remember(url) { mutableStateOf<AsyncImagePainter.State?>(null) }
    var timedOut by remember(url) { mutableStateOf(false) }

    // Show the splash screen instead if the image has not loaded within 15 seconds.
    LaunchedEffect(url) {
        timedOut = false
        delay(15.seconds)
        // An Error already called onLoadFailed; any other state but Success counts as not loaded.
        if (loadState !is AsyncImagePainter.State.Success && loadState !is AsyncImagePainter.State.Error) {
            timedOut = true
            onLoadFailed()
        }
    }

    // Once timedOut is set, AsyncImage leaves composition, so no later state can reach onState for
    // this url.
    if (timedOut) {
        SplashScreen(modifier = modifier)
    } else {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                onState = { state ->
                    loadState = state
                    if (state is AsyncImagePainter.State.Error) {
                        onLoadFailed()
                    }
                },
                contentScale = ContentScale.Fit
            )
            // Null, the value before Coil's first callback, shows no spinner.
            if (loadState is AsyncImagePainter.State.Loading) {
                CircularProgressIndicator()
            }
        }
    }
}
