/*
 * Shows a full-screen pairing UI that depends only on the PairingState passed in. PairingScreen
 * picks one private display composable per state, and each display is a centered column of text,
 * spinners and spacers on a dark background. The error display is the only one with behaviour
 * beyond layout: it starts a coroutine that waits five seconds and then calls onRetry, unless the
 * state is already retrying. The pairing code goes through formatPairingCode before it is drawn.
 * The screen keeps no state of its own, so it recomposes whenever the caller passes a new state.
 */
package com.velsavan.vision.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsavan.vision.client.pairing.PairingState
import kotlinx.coroutines.delay

/**
 * Full-screen pairing UI that shows appropriate content based on pairing state.
 *
 * - Idle/RequestingCode: Shows loading indicator
 * - DisplayingCode: Shows the pairing code prominently
 * - WaitingForPairing: Shows "Waiting for pairing..." with spinner
 * - PairingComplete: Shows success message with screen name
 * - Error: Shows error message (will retry automatically)
 */
@Composable
fun PairingScreen(
    state: PairingState,
    onRetry: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The dark background fills the whole area and the box centers its content, so every state's
    // column appears in the middle of the same backdrop.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF1A1A2E)),
        contentAlignment = Alignment.Center
    ) {
        // Idle and RequestingCode share the spinner display, so the user cannot tell these two
        // states apart.
        when (state) {
            is PairingState.Idle, is PairingState.RequestingCode -> {
                RequestingCodeDisplay()
            }
            is PairingState.DisplayingCode -> {
                PairingCodeDisplay(code = state.code)
            }
            is PairingState.WaitingForPairing -> {
                WaitingForPairingDisplay()
            }
            is PairingState.PairingComplete -> {
                SuccessDisplay(screenName = state.screenName)
            }
            is PairingState.Error -> {
                // onRetry is handed only to the error display, and no other branch ever calls it.
                ErrorDisplay(message = state.message, retrying = state.retrying, onRetry = onRetry)
            }
        }
    }
}

@Composable
private fun RequestingCodeDisplay() {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(
            color = Color.White
        )
        Spacer(modifier = Modifier.height(20.dp))
        Text(
            text = "Connecting to server...",
            color = Color.White,
            fontSize = 24.sp
        )
    }
}

@Composable
private fun PairingCodeDisplay(code: String) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.padding(40.dp)
    ) {
        // The large size and extra letter spacing add to the gaps that formatPairingCode already
        // inserts between characters.
        Text(
            text = formatPairingCode(code),
            color = Color.White,
            fontSize = 64.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 12.sp
        )

        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "Pairing Code",
            color = Color(0xFF8888AA),
            fontSize = 20.sp
        )

        Spacer(modifier = Modifier.height(48.dp))

        // This line is centered because it is long enough to wrap inside the 40 dp padding on
        // narrow windows.
        Text(
            text = "Enter this code in your Zen portal to pair this screen",
            color = Color(0xFF8888AA),
            fontSize = 18.sp,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun WaitingForPairingDisplay() {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(
            color = Color(0xFF4CAF50)
        )
        Spacer(modifier = Modifier.height(20.dp))
        Text(
            text = "Waiting for pairing to complete...",
            color = Color.White,
            fontSize = 24.sp,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun SuccessDisplay(screenName: String) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.padding(40.dp)
    ) {
        // Checkmark icon drawn as text
        Text(
            text = "\u2713",
            color = Color(0xFF4CAF50),
            fontSize = 96.sp
        )

        Spacer(modifier = Modifier.height(32.dp))

        Text(
            text = "Pairing Successful",
            color = Color.White,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(24.dp))

        Text(
            text = "This screen is now paired as:",
            color = Color(0xFF8888AA),
            fontSize = 18.sp
        )

        Spacer(modifier = Modifier.height(12.dp))

        // The screen name is wrapped in literal quote marks, so an empty name is shown as two
        // quote marks.
        Text(
            text = "\"$screenName\"",
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.Medium
        )

        Spacer(modifier = Modifier.height(40.dp))

        Text(
            text = "Connecting...",
            color = Color(0xFF8888AA),
            fontSize = 16.sp
        )
    }
}

@Composable
private fun ErrorDisplay(message: String, retrying: Boolean, onRetry: () -> Unit) {
    // Pairing starts again after 5 seconds, as the text below says, unless the manager already
    // retries by itself.
    LaunchedEffect(message, retrying) {
        // The effect is keyed on message and retrying. A new message or a change in the flag
        // cancels any pending wait and starts it again. If the screen leaves the error state, the
        // coroutine is cancelled during the delay and onRetry is not called.
        if (!retrying) {
            // The wait is 5000 ms. A different error message that arrives within that time resets
            // the countdown to the full five seconds.
            delay(5000)
            onRetry()
        }
    }
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.padding(40.dp)
    ) {
        // Warning icon
        Text(
            text = "\u26A0",
            color = Color(0xFFFF6B6B),
            fontSize = 72.sp
        )

        Spacer(modifier = Modifier.height(24.dp))

        Text(
            text = "Pairing Error",
            color = Color.White,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = message,
            color = Color(0xFFFF6B6B),
            fontSize = 18.sp,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(32.dp))

        // This text appears whether or not retrying is set, because in both cases another attempt
        // follows without user input.
        Text(
            text = "Retrying automatically...",
            color = Color(0xFF8888AA),
            fontSize = 14.sp
        )
    }
}

/**
 * Format pairing code with spaces for better readability.
 * Example: "ABC123" -> "A B C   1 2 3"
 */
private fun formatPairingCode(code: String): String {
    // For the six-character code "ABC123", the first branch puts one space between the characters
    // in each half and three spaces between the halves.
    return if (code.length == 6) {
        "${code[0]} ${code[1]} ${code[2]}   ${code[3]} ${code[4]} ${code[5]}"
    } else {
        // Any other length spaces every character evenly: "ABCD" becomes "A B C D", and an empty
        // code stays an empty string.
        code.chunked(1).joinToString(" ")
    }
}
