/*
 * Draws a full-screen splash view: a dark backdrop centers a column holding a bold title, a muted
 * subtitle and, optionally, a small spinner. The caller's modifier comes first in the chain, so
 * fill and background are applied on top of whatever it sets.
 */
package com.velsavan.vision.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SplashScreen(
    showLoading: Boolean = true,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF1A1A2E)),
        contentAlignment = Alignment.Center
    ) {
        // The column wraps its content, so the Box centers the whole stack; dropping the spinner
        // shortens it and the texts shift to stay centered.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Zen Vision",
                color = Color.White,
                fontSize = 48.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Digital Signage",
                color = Color(0xFF8888AA),
                fontSize = 18.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
            // When showLoading is false the indicator is not composed at all, so it takes no
            // space.
            if (showLoading) {
                // No progress value is passed, so the indicator spins indefinitely, tinted like
                // the subtitle.
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(top = 24.dp)
                        .size(32.dp),
                    color = Color(0xFF8888AA),
                    strokeWidth = 2.dp
                )
            }
        }
    }
}
