/*
 * Callback that closes the attach menu by setting the shared show-menu flag to false.
 */
package com.gartetor.app.ui.chat

import androidx.compose.runtime.MutableState

internal class DismissAttachMenu(
    private val showAttachMenu: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showAttachMenu.value = false
    }
}
