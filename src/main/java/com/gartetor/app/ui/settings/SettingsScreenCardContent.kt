package com.gartetor.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Stateless: role status comes only from isDefaultSmsApp, so the caller must pass a fresh value
 * after onSetDefaultSms runs; nothing here re-checks it.
 */
@Composable
private fun ColumnScope.SettingsScreenCardContent(
    isDefaultSmsApp: Boolean,
    onSetDefaultSms: () -> Unit,
) {
    // The icon has no content description, so only the supporting text tells screen readers
    // whether the role is held.
    ListItem(
        headlineContent = { Text("Default SMS app") },
        supportingContent = {
            Text(if (isDefaultSmsApp) "This app is the default SMS app" else "This app is not the default SMS app")
        },
        leadingContent = {
            val icon: ImageVector
            if (isDefaultSmsApp) icon = Icons.Filled.CheckCircle else icon = Icons.Filled.Sms
            val tint: Color
            if (isDefaultSmsApp) {
                tint = MaterialTheme.colorScheme.primary
            } else {
                tint = MaterialTheme.colorScheme.onSurface
            }
            Icon(imageVector = icon, contentDescription = null, tint = tint)
        },
        trailingContent = {
            // Offer the action only while another app holds the default SMS role
            if (!isDefaultSmsApp) {
                // The button stays until the caller reports the role as held.
                TextButton(onClick = onSetDefaultSms) {
                    Text("Set as default")
                }
            }
        }
    )
}
