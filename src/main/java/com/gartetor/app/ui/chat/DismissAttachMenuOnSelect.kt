/*
 * Callback, visible only in this file, that sets the shared attach-menu flag to false.
 */
package com.gartetor.app.ui.chat

import androidx.compose.runtime.MutableState

private class DismissAttachMenuOnSelect(
    private val showAttachMenu: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showAttachMenu.value = false
    }
}
