/*
 * Sends the trimmed input text through the view model, then clears the input state.
 */
package com.gartetor.app.ui.chat

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class SendMessageAction(
    private val viewModel: ChatViewModel,
    private val messageText: MutableState<String>,
    private val pendingAttachments: State<List<Uri>>,
) : () -> Unit {

    override fun invoke() {
        // Runs if the text is non-blank or an attachment is pending, so "  " with one attachment
        // sends "" after trimming.
        if (messageText.value.isNotBlank() || pendingAttachments.value.isNotEmpty()) {
            viewModel.sendMessage(messageText.value.trim())
            messageText.value = ""
        }
    }
}
