/*
 * Renders an identification screen: a near-opaque black layer fills the available space, with a
 * dark rounded card centred on it. The card stacks the screen name, public id and tenant name from
 * an IdentifyInfo. The three texts get smaller and greyer from top to bottom, so the screen name
 * stands out most.
 */
package com.velsavan.vision.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsavan.vision.client.display.IdentifyInfo

@Composable
fun IdentifyOverlay(info: IdentifyInfo, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so fillMaxSize and the 85%-opaque black background are
    // added after whatever it sets, and anything drawn beneath stays faintly visible.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.85f)),
        contentAlignment = Alignment.Center
    ) {
        Card(
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E1E1E))
        ) {
            // The 48dp padding keeps the text clear of the card's 24dp rounded corners, and
            // spacedBy puts 16dp only between rows, not above the first or below the last.
            Column(
                modifier = Modifier.padding(48.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = info.screenName,
                    color = Color.White,
                    fontSize = 48.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                // The public id is shown in monospace at half the name's size (24sp against 48sp)
                // and in a lighter grey.
                Text(
                    text = info.screenPublicId,
                    color = Color(0xFFB0B0B0),
                    fontSize = 24.sp,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = info.tenantName,
                    color = Color(0xFF808080),
                    fontSize = 20.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
