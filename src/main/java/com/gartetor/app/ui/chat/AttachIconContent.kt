/*
 * Draws the attach icon, tinted with the theme's primary color while the shared attach-menu flag
 * is true and with onSurface at 60% opacity otherwise.
 */
package com.gartetor.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AttachIconContent(
    private val showAttachMenu: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Icon(
            Icons.Default.AttachFile, "Attach",
            tint = if (showAttachMenu.value)
                MaterialTheme.colorScheme.primary
            else
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
        )
    }
}
