package com.gartetor.app.ui.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

private class PickFileAction(
    private val filePickerLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val showAttachMenu: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showAttachMenu.value = false
        filePickerLauncher.launch(arrayOf("*/*"))
    }
}
