package com.velsavan.vision.desktop.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import java.awt.MouseInfo
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.imageio.ImageIO
import javax.swing.SwingUtilities

/**
 * Custom tray icon implementation.
 * 
 * @param tooltip The tooltip text shown on hover
 * @param onLeftClick Callback for left click
 * @param onRightClick Callback for right click with screen coordinates
 */
@Composable
fun CustomTrayIcon(
    tooltip: String,
    onLeftClick: () -> Unit,
    onRightClick: (x: Int, y: Int) -> Unit
) {
    // Keep the latest callbacks without re-creating the tray icon
    val currentOnLeftClick by rememberUpdatedState(onLeftClick)
    val currentOnRightClick by rememberUpdatedState(onRightClick)

    // Keyed on Unit so the icon is created once and removed only on leave; later tooltip changes
    // go through the LaunchedEffect below, and callbacks through the updated state above.
    DisposableEffect(Unit) {
        if (!SystemTray.isSupported()) {
            logger.warn { "System tray is not supported on this platform" }
            // Nothing was added to the tray, so dispose has nothing to undo.
            return@DisposableEffect object : DisposableEffectResult {
                override fun dispose() {}
            }
        }
        
        // Load the tray icon image
        val image = TraySupport::class.java.getResourceAsStream("/icon.png")?.use {
            ImageIO.read(it)
        }
        
        if (image == null) {
            logger.error { "Failed to load tray icon from /icon.png" }
            return@DisposableEffect object : DisposableEffectResult {
                override fun dispose() {}
            }
        }
        
        // Create custom TrayIcon
        val trayIcon = TrayIcon(image, tooltip, null)
        // Scales the loaded image to whatever size the tray slot uses.
        trayIcon.isImageAutoSize = true
        
        // macOS uses an ActionListener, Windows/Linux use a MouseListener
        val os = System.getProperty("os.name").lowercase()
        val isMac = os.contains("mac")
        
        if (isMac) {
            // macOS: any action on the icon is treated as a right click at the pointer position
            trayIcon.addActionListener {
                // On macOS every action counts as a right click, so currentOnLeftClick is never
                // called there.
                SwingUtilities.invokeLater {
                    // Use MouseInfo to get current pointer position
                    val pointerInfo = MouseInfo.getPointerInfo()
                    val location = pointerInfo.location
                    currentOnRightClick(location.x, location.y)
                }
            }
        } else {
            // Windows/Linux: Use MouseListener for button detection
            trayIcon.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    SwingUtilities.invokeLater {
                        // Clicks with any other button, such as the middle one, are ignored.
                        when {
                            SwingUtilities.isLeftMouseButton(e) -> {
                                currentOnLeftClick()
                            }
                            SwingUtilities.isRightMouseButton(e) -> {
                                currentOnRightClick(e.xOnScreen, e.yOnScreen)
                            }
                        }
                    }
                }
            })
        }
        
        // Add to system tray
        val systemTray = SystemTray.getSystemTray()
        // A failed add is only logged; dispose still calls remove, which does not throw for an
        // icon that was never added.
        try {
            systemTray.add(trayIcon)
            logger.info { "Custom tray icon added to system tray" }
        } catch (e: Exception) {
            logger.error(e) { "Failed to add tray icon to system tray" }
        }
        
        object : DisposableEffectResult {
            override fun dispose() {
                try {
                    systemTray.remove(trayIcon)
                    logger.info { "Custom tray icon removed from system tray" }
                } catch (e: Exception) {
                    logger.warn { "Failed to remove tray icon: ${e.message}" }
                }
            }
        }
    }
    
    // Update tooltip when it changes
    LaunchedEffect(tooltip) {
        if (!SystemTray.isSupported()) return@LaunchedEffect
        
        val systemTray = SystemTray.getSystemTray()
        // Updates every icon this application has in the tray, not only the one created above.
        systemTray.trayIcons.forEach { trayIcon ->
            trayIcon.toolTip = tooltip
        }
    }
}
