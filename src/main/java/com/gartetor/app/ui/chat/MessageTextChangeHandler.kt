/*
 * Text-change callback that stores each new input string, untrimmed, in the shared message-text
 * state.
 */
package com.gartetor.app.ui.chat

import androidx.compose.runtime.MutableState

internal class MessageTextChangeHandler(
    private val messageText: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(text: String) {
        messageText.value = text
    }
}
