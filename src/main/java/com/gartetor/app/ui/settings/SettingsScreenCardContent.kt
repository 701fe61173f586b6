/*
 * Shows a settings card that reports whether this app is the device's default SMS app and lets the
 * user request the SMS role. SettingsScreen reads the current default, keeps it in remembered
 * state and hands it, with a launch callback, to the private card content. When the system role
 * dialog closes, the launcher callback reads the default again so the card recomposes.
 */
package com.gartetor.app.ui.settings

import android.app.role.RoleManager
import android.provider.Telephony
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.gartetor.app.BackTopBar

/**
 * Declared on ColumnScope so it can only be called inside a column scope such as the Card content
 * lambda below.
 */
@Composable
private fun ColumnScope.SettingsScreenCardContent(
    isDefaultSmsApp: Boolean,
    onSetDefaultSms: () -> Unit,
) {
    // Supporting text, icon and tint all follow the same flag.
    ListItem(
        headlineContent = { Text("Default SMS app") },
        supportingContent = {
            Text(if (isDefaultSmsApp) "This app is the default SMS app" else "This app is not the default SMS app")
        },
        leadingContent = {
            Icon(
                imageVector = if (isDefaultSmsApp) Icons.Filled.CheckCircle else Icons.Filled.Sms,
                contentDescription = null,
                tint = if (isDefaultSmsApp) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
            )
        },
        trailingContent = {
            // Offer the action only while another app holds the default SMS role
            if (!isDefaultSmsApp) {
                TextButton(onClick = onSetDefaultSms) {
                    Text("Set as default")
                }
            }
        }
    )
}

/**
 * Settings: whether this app holds the SMS role, checked again when the role request returns.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Kept as a lambda so the check can run again later. A null default package never equals
    // packageName, so it gives false.
    val isDefault = { Telephony.Sms.getDefaultSmsPackage(context) == context.packageName }
    // Refreshed only by the launcher callback, not when the screen is shown again.
    var isDefaultSmsApp by remember { mutableStateOf(isDefault()) }
    // The result code is ignored. The role is re-read whether the user accepted or declined.
    val roleRequest = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        isDefaultSmsApp = isDefault()
    }
    Scaffold(topBar = { BackTopBar("Settings", onBack) }) { padding ->
        Card(Modifier.padding(padding).padding(16.dp)) {
            SettingsScreenCardContent(isDefaultSmsApp) {
                // Launched through roleRequest so the callback above fires when the system dialog
                // returns.
                roleRequest.launch(context.getSystemService(RoleManager::class.java).createRequestRoleIntent(RoleManager.ROLE_SMS))
            }
        }
    }
}
