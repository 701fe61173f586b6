/*
 * Backs one conversation screen: it looks up the contact name, loads up to 200 messages of the
 * thread, and sends either an SMS or, when attachments are pending, an MMS to the address. State
 * goes out through read-only StateFlows. Pending attachments build up until an MMS send reports
 * success. After every send it pauses briefly and reloads the thread. Factory supplies the thread
 * id and address.
 */
package com.gartetor.app.ui.chat

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.gartetor.app.data.model.Message
import com.gartetor.app.data.repository.MmsRepository
import com.gartetor.app.data.repository.SmsRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ChatViewModel(
    app: Application,
    val threadId: Long,
    val address: String
) : AndroidViewModel(app) {

    private val smsRepo = SmsRepository(app)
    private val mmsRepo = MmsRepository(app)

    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    val messages: StateFlow<List<Message>> = _messages

    private val _contactName = MutableStateFlow<String?>(null)
    val contactName: StateFlow<String?> = _contactName

    private val _pendingAttachments = MutableStateFlow<List<Uri>>(emptyList())
    val pendingAttachments: StateFlow<List<Uri>> = _pendingAttachments

    init {
        viewModelScope.launch { _contactName.value = smsRepo.getContactName(address) }
        // With a threadId of zero or below, loading and marking read are skipped, and only the
        // contact name is looked up.
        if (threadId > 0) {
            loadMessages()
            markAsRead()
        }
    }

    fun loadMessages() {
        viewModelScope.launch {
            _messages.value = smsRepo.getMessages(threadId, limit = 200)
        }
    }

    fun sendMessage(body: String) {
        viewModelScope.launch {
            // Read once at launch, and whether this list is empty decides MMS versus SMS.
            val attachments = _pendingAttachments.value
            if (attachments.isNotEmpty()) {
                // Each attachment's MIME type is resolved in the same order as the URIs, so the
                // two lists line up by index.
                val types = attachments.map { resolveContentType(it) }
                // A failed send keeps the attachments, so they can be sent again.
                if (mmsRepo.sendMms(address, body.ifBlank { null }, attachments, types)) _pendingAttachments.value = emptyList()
            } else {
                smsRepo.sendSms(address, body)
            }
            // The fixed 500 ms pause runs before the reload whether or not the send succeeded.
            delay(500)
            loadMessages()
        }
    }

    fun addAttachments(uris: List<Uri>) {
        // Appends in order, so a URI that is already pending is added again, and removeAttachment
        // drops only its first occurrence.
        _pendingAttachments.value = _pendingAttachments.value + uris
    }

    fun removeAttachment(uri: Uri) {
        _pendingAttachments.value = _pendingAttachments.value - uri
    }

    /**
     * Falls back to application/octet-stream when the resolver reports no type.
     */
    private fun resolveContentType(uri: Uri): String =
        getApplication<Application>().contentResolver
            .getType(uri) ?: "application/octet-stream"

    private fun markAsRead() {
        viewModelScope.launch { smsRepo.markThreadRead(threadId) }
    }

    class Factory(
        private val app: Application,
        private val threadId: Long,
        private val address: String
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ChatViewModel(app, threadId, address) as T
    }
}
