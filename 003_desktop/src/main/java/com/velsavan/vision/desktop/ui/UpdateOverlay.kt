/*
 * Renders a dimmed, centered status panel for the self-update flow, driven entirely by one
 * UpdateState value. The status picks both the title and subtitle pair and the indicator below
 * them: a determinate bar with a percentage while downloading with known progress, a spinner for
 * the other in-flight steps, and nothing extra on failure. The same status also controls whether
 * the panel is shown, with a fade in and out, so the caller only has to pass fresh state on each
 * change.
 */
package com.velsavan.vision.desktop.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velsavan.vision.client.update.UpdateState
import com.velsavan.vision.core.model.UpdateStatus

/**
 * Full-screen overlay that is shown while an update is in progress or
 * has failed, and hidden when the update status is [UpdateStatus.NONE].
 */
@Composable
fun UpdateOverlay(
    updateState: UpdateState,
    modifier: Modifier = Modifier
) {
    // AnimatedVisibility keeps composing its content during the fade-out, so the inner when blocks
    // can still run after the status becomes NONE; their NONE branches then render empty text and
    // no indicator.
    val isVisible = updateState.status != UpdateStatus.NONE

    AnimatedVisibility(
        visible = isVisible,
        modifier = modifier,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xE6000000)),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.padding(48.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Used as an expression without an else, this when must list every status, so
                // adding a new status will not compile until it is handled here.
                val (title, subtitle) = when (updateState.status) {
                    UpdateStatus.AVAILABLE -> {
                        // A null targetVersion becomes an empty string, so the subtitle then reads
                        // "Preparing to download v..." with no number after the v.
                        val ver = updateState.targetVersion ?: ""
                        "Update Available" to "Preparing to download v$ver..."
                    }
                    UpdateStatus.DOWNLOADING -> {
                        val ver = updateState.targetVersion ?: ""
                        "Downloading Update" to "v$ver"
                    }
                    UpdateStatus.DOWNLOADED -> {
                        "Update Downloaded" to "Preparing to install..."
                    }
                    UpdateStatus.INSTALLING -> {
                        "Installing Update" to "The application will restart shortly..."
                    }
                    UpdateStatus.PENDING_RESTART -> {
                        "Update Installed" to "Restarting..."
                    }
                    UpdateStatus.FAILED -> {
                        // A null errorMessage falls back to a generic text, so the failure
                        // subtitle is not left blank in that case.
                        val msg = updateState.errorMessage ?: "An error occurred"
                        "Update Failed" to msg
                    }
                    UpdateStatus.NONE -> "" to ""
                }

                Text(
                    text = title,
                    color = Color.White,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(12.dp))

                Text(
                    text = subtitle,
                    color = Color(0xFF8888AA),
                    fontSize = 18.sp,
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(32.dp))

                // This block chooses the indicator independently of the text above, so both when
                // blocks must be kept in step when statuses change.
                when (updateState.status) {
                    UpdateStatus.DOWNLOADING -> {
                        // A progress of zero or less is treated as unknown and shows the spinner
                        // instead of an empty bar.
                        if (updateState.progress > 0f) {
                                // The lambda-based LinearProgressIndicator overload takes progress
                                // as a function. Keying remember on updateState rebuilds the
                                // lambda whenever a new or unequal state arrives, so the bar
                                // follows each update.
                                val prog = remember(updateState) { { updateState.progress } }
                                // The bar spans 40% of the available width. A 6.dp height clipped
                                // with a 3.dp corner radius gives it fully rounded ends.
                                LinearProgressIndicator(
                                    progress = prog,
                                modifier = Modifier
                                    .fillMaxWidth(0.4f)
                                    .height(6.dp)
                                    .clip(RoundedCornerShape(3.dp)),
                                color = Color(0xFF6C63FF),
                                trackColor = Color(0xFF333355)
                            )
                            Spacer(Modifier.height(8.dp))
                            // toInt truncates rather than rounds, so a progress of 0.379 displays
                            // as "37%" and 0.999 as "99%".
                            Text(
                                "${(updateState.progress * 100).toInt()}%",
                                color = Color(0xFF8888AA),
                                fontSize = 14.sp
                            )
                        } else {
                            CircularProgressIndicator(
                                modifier = Modifier.size(32.dp),
                                color = Color(0xFF8888AA),
                                strokeWidth = 2.dp
                            )
                        }
                    }
                    UpdateStatus.AVAILABLE,
                    UpdateStatus.DOWNLOADED,
                    UpdateStatus.INSTALLING,
                    UpdateStatus.PENDING_RESTART -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(32.dp),
                            color = Color(0xFF8888AA),
                            strokeWidth = 2.dp
                        )
                    }
                    UpdateStatus.FAILED -> {
                        // Error message already shown in subtitle
                    }
                    // This branch is reached only while the panel is fading out after the status
                    // returns to NONE.
                    UpdateStatus.NONE -> {}
                }
            }
        }
    }
}
