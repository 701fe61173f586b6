package com.gartetor.app.ui.home

import android.text.format.DateUtils
import java.text.DateFormat
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.gartetor.app.R
import com.gartetor.app.data.model.Category
import com.gartetor.app.data.model.Conversation
import com.gartetor.app.ui.categories.EditCategoryDialog
import com.gartetor.app.ui.categories.ManageCategoriesSheet
import kotlinx.coroutines.Dispatchers

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    vm: HomeViewModel,
    onOpenChat: (Long, String) -> Unit,
    onNewMessage: () -> Unit,
    onSettings: () -> Unit
) {
    // Collected on the main thread: Room's results come from its own threads.
    val categories by vm.categories.collectAsState(emptyList(), Dispatchers.Main)
    val selected by vm.selectedCategoryId.collectAsState()
    val conversations by vm.conversations.collectAsState()
    val unreadCounts by vm.unreadCounts.collectAsState()
    val query by vm.searchQuery.collectAsState()
    val searchResults by vm.searchResults.collectAsState()
    var adding by remember { mutableStateOf(false) }
    var managing by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text(stringResource(R.string.app_name)) }, actions = {
                IconButton(onClick = { adding = true }) { Icon(Icons.Default.Add, "Add category") }
                IconButton(onClick = { managing = true }) { Icon(Icons.Default.Tune, "Manage categories") }
                IconButton(onClick = onSettings) { Icon(Icons.Default.Settings, "Settings") }
            })
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onNewMessage) { Icon(Icons.Default.Edit, "New message") }
        }
    ) { padding ->
        Column(Modifier.padding(padding)) {
            OutlinedTextField(query, vm::search, Modifier.fillMaxWidth().padding(8.dp),
                placeholder = { Text("Search") }, singleLine = true)
            if (categories.isNotEmpty()) {
                ScrollableTabRow(selectedTabIndex = categories.indexOfFirst { it.id == selected }.coerceAtLeast(0)) {
                    categories.forEach { cat ->
                        val unread = unreadCounts[cat.id] ?: 0
                        Tab(selected = cat.id == selected, onClick = { vm.selectCategory(cat.id) },
                            text = { Text(if (unread > 0) "${cat.name} ($unread)" else cat.name) })
                    }
                }
            }
            LazyColumn {
                items(if (query.isBlank()) conversations else searchResults, key = { it.threadId }) { conv ->
                    ConversationRow(conv, categories, vm, onOpenChat)
                }
            }
        }
    }

    if (adding) {
        EditCategoryDialog(Category(name = ""), onDismiss = { adding = false }, onSave = {
            vm.addCategory(it.name, it.color)
            adding = false
        })
    }
    if (managing) {
        // The sheet orders the custom categories only; the built-in tabs stay first.
        val builtIn = categories.filter { it.isDefault || it.isBlocked }.map { it.id }
        ManageCategoriesSheet(categories, { managing = false }, vm::updateCategory, vm::deleteCategory) {
            vm.reorderCategories(builtIn + it)
        }
    }
}

/** A conversation; a long press opens its menu of category, block and thread actions. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ConversationRow(
    conv: Conversation,
    categories: List<Category>,
    vm: HomeViewModel,
    onOpenChat: (Long, String) -> Unit
) {
    var menu by remember { mutableStateOf(false) }
    val blocked = categories.firstOrNull { it.isBlocked }?.let { it.id in conv.categoryIds } == true
    Box {
        ListItem(
            headlineContent = { Text(conv.contactName ?: conv.address) },
            supportingContent = { Text(conv.snippet, maxLines = 1) },
            trailingContent = {
                Column(horizontalAlignment = Alignment.End) {
                    Text(DateUtils.formatSameDayTime(conv.timestamp, System.currentTimeMillis(), DateFormat.MEDIUM, DateFormat.SHORT).toString())
                    if (conv.unreadCount > 0) Badge { Text("${conv.unreadCount}") }
                }
            },
            modifier = Modifier.combinedClickable(
                onClick = { onOpenChat(conv.threadId, conv.address) },
                onLongClick = { menu = true }
            )
        )
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            @Composable
            fun item(label: String, action: () -> Unit) =
                DropdownMenuItem(text = { Text(label) }, onClick = { menu = false; action() })
            categories.filter { !it.isDefault && !it.isBlocked }.forEach { cat ->
                item("Move to ${cat.name}") { vm.moveToCategory(conv.address, cat.id) }
                item("Add to ${cat.name}") { vm.assignToCategory(conv.address, cat.id) }
            }
            if (blocked) item("Unblock") { vm.unblockContact(conv.address) }
            else item("Block") { vm.blockContact(conv.address) }
            item("Mark read") { vm.markRead(conv.threadId) }
            item("Delete") { vm.deleteThread(conv.threadId) }
        }
    }
}
