package com.gartetor.app

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gartetor.app.ui.chat.ChatScreen
import com.gartetor.app.ui.chat.ChatViewModel
import com.gartetor.app.ui.compose.ComposeScreen
import com.gartetor.app.ui.home.HomeScreen
import com.gartetor.app.ui.home.HomeViewModel
import com.gartetor.app.ui.settings.SettingsScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { Surface { GartetorApp() } } }
    }
}

private sealed class Screen {
    object Home : Screen()
    object Compose : Screen()
    object Settings : Screen()
    data class Chat(val threadId: Long, val address: String) : Screen()
}

@Composable
private fun GartetorApp(home: HomeViewModel = viewModel()) {
    var screen by remember { mutableStateOf<Screen>(Screen.Home) }
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.isNotEmpty() && granted.values.all { it }) home.loadConversations()
    }
    LaunchedEffect(Unit) {
        permissions.launch(arrayOf(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS))
    }
    val goHome = { screen = Screen.Home; home.loadConversations() }
    if (screen != Screen.Home) BackHandler(onBack = goHome)
    val openChat = { threadId: Long, address: String -> screen = Screen.Chat(threadId, address) }
    when (val s = screen) {
        Screen.Home -> HomeScreen(home, openChat, onNewMessage = { screen = Screen.Compose }, onSettings = { screen = Screen.Settings })
        Screen.Compose -> ComposeScreen(openChat, goHome)
        Screen.Settings -> SettingsScreen(goHome)
        is Screen.Chat -> {
            val app = LocalContext.current.applicationContext as android.app.Application
            ChatScreen(viewModel(key = "chat:${s.threadId}:${s.address}", factory = ChatViewModel.Factory(app, s.threadId, s.address)), goHome)
        }
    }
}

/** Top bar of the screens below home, with a back arrow. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BackTopBar(title: String, onBack: () -> Unit) = TopAppBar(
    title = { Text(title) },
    navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } }
)
