package com.gartetor.app.ui.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.text.format.DateUtils
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.gartetor.app.BackTopBar
import com.gartetor.app.data.model.DeliveryStatus
import com.gartetor.app.data.model.Message
import com.gartetor.app.data.model.MessageType
import com.gartetor.app.data.model.MmsAttachment
import com.gartetor.app.data.repository.MmsRepository
import java.io.File

@Composable
fun ChatScreen(vm: ChatViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val messages by vm.messages.collectAsState()
    val contactName by vm.contactName.collectAsState()
    val pendingAttachments = vm.pendingAttachments.collectAsState()
    val messageText = remember { mutableStateOf("") }
    val showAttachMenu = remember { mutableStateOf(false) }
    val mmsRepo = remember { MmsRepository(context) }
    val mediaPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { vm.addAttachments(it) }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { vm.addAttachments(it) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { picture ->
        // The picture is kept in the cache folder and attached like a picked photo.
        picture?.let {
            val file = File(context.cacheDir, "camera_${System.currentTimeMillis()}.jpg")
            file.outputStream().use { out -> it.compress(Bitmap.CompressFormat.JPEG, 90, out) }
            vm.addAttachments(listOf(Uri.fromFile(file)))
        }
    }
    // Reopening a chat shows what arrived or was sent since.
    LaunchedEffect(vm) { vm.loadMessages() }

    Scaffold(topBar = { BackTopBar(contactName ?: vm.address, onBack) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            LazyColumn(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                items(messages, key = { "${it.isMms}:${it.id}" }) { MessageBubble(it, mmsRepo) }
            }
            LazyRow {
                items(pendingAttachments.value) { uri ->
                    InputChip(selected = false, onClick = { vm.removeAttachment(uri) },
                        label = { Text(uri.lastPathSegment ?: "attachment") },
                        trailingIcon = { Icon(Icons.Default.Close, "Remove") },
                        modifier = Modifier.padding(horizontal = 4.dp))
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(8.dp)) {
                // Called through their own types: the Compose compiler gives these classes no
                // bridge for the composable function types that they implement.
                val attachIcon = AttachIconContent(showAttachMenu)
                val attachMenu = AttachMenuContent(mediaPicker, showAttachMenu, filePicker, camera)
                Box {
                    IconButton(onClick = { showAttachMenu.value = true }) { attachIcon() }
                    DropdownMenu(expanded = showAttachMenu.value, onDismissRequest = DismissAttachMenu(showAttachMenu)) {
                        attachMenu(this)
                    }
                }
                OutlinedTextField(messageText.value, MessageTextChangeHandler(messageText), Modifier.weight(1f),
                    placeholder = { Text("Message") })
                IconButton(onClick = SendMessageAction(vm, messageText, pendingAttachments)) {
                    Icon(Icons.AutoMirrored.Filled.Send, "Send")
                }
            }
        }
    }
}

/** Sent messages on the right, received on the left; failed ones in the error colour. */
@Composable
private fun MessageBubble(message: Message, mmsRepo: MmsRepository) {
    val received = message.type == MessageType.RECEIVED
    val failed = message.type == MessageType.FAILED || message.status == DeliveryStatus.FAILED
    val status = when {
        received -> ""
        failed -> " · Failed"
        message.status == DeliveryStatus.DELIVERED -> " · Delivered"
        message.status == DeliveryStatus.PENDING -> " · Sent"
        else -> ""
    }
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp),
        contentAlignment = if (received) Alignment.CenterStart else Alignment.CenterEnd) {
        Card(colors = CardDefaults.cardColors(containerColor = when {
            failed -> MaterialTheme.colorScheme.errorContainer
            received -> MaterialTheme.colorScheme.surfaceVariant
            else -> MaterialTheme.colorScheme.primaryContainer
        })) {
            Column(Modifier.padding(10.dp)) {
                message.attachments.forEach { AttachmentView(it, mmsRepo) }
                if (message.body.isNotEmpty()) Text(message.body)
                Text(DateUtils.formatDateTime(LocalContext.current, message.timestamp, DateUtils.FORMAT_SHOW_TIME) + status,
                    style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** Images are decoded from the MMS part; other attachments show their name. */
@Composable
private fun AttachmentView(attachment: MmsAttachment, mmsRepo: MmsRepository) {
    if (!attachment.isImage) {
        Text(attachment.displayName)
        return
    }
    val image by produceState<ImageBitmap?>(null, attachment.uri) {
        value = mmsRepo.getAttachmentStream(attachment.uri)?.use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
    }
    image?.let { Image(it, attachment.displayName, Modifier.sizeIn(maxWidth = 240.dp, maxHeight = 240.dp)) }
        ?: Text(attachment.displayName)
}
