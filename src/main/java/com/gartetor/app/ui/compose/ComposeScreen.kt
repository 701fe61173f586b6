package com.gartetor.app.ui.compose

import android.content.Context
import android.provider.ContactsContract
import android.provider.Telephony
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
 * New message: the contacts whose name or number contains the typed text; picking one, or sending
 * to the typed number, opens the chat with that number in its existing thread, if any.
 */
@Composable
fun ComposeScreen(onOpenChat: (Long, String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    var query by remember { mutableStateOf("") }
    val contacts = remember { loadContacts(context) }
    val filtered = contacts.filter { it.name.contains(query, ignoreCase = true) || it.number.contains(query) }
    val open = { number: String -> onOpenChat(Telephony.Threads.getOrCreateThreadId(context, number), number) }
    Scaffold(topBar = { BackTopBar("New message", onBack) }) { padding ->
        Column(Modifier.padding(padding)) {
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(8.dp),
                label = { Text("Name or number") }, singleLine = true,
                trailingIcon = {
                    if (query.isNotBlank()) IconButton(onClick = { open(query.trim()) }) {
                        Icon(Icons.AutoMirrored.Filled.Send, "Start chat")
                    }
                })
            LazyColumn(content = ComposeScreenLazyColumnContent(filtered, open))
        }
    }
}

private fun loadContacts(context: Context): List<ContactEntry> {
    val contacts = mutableListOf<ContactEntry>()
    try {
        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI),
            null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
        )?.use {
            while (it.moveToNext()) contacts.add(ContactEntry(it.getString(0) ?: "", it.getString(1) ?: "", it.getString(2)))
        }
    } catch (e: SecurityException) {
        // Without the contacts permission only a typed number can be used.
    }
    return contacts.distinctBy { it.name to it.number }
}
