/*
 * Click action, private to this file, that sets the attach-menu flag to false and then launches
 * the visual media picker for both images and videos. Picked items come back through the launcher,
 * not as a return value here.
 */
package com.gartetor.app.ui.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState

private class PickMediaAction(
    private val mediaPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val showAttachMenu: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showAttachMenu.value = false
        mediaPickerLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
        )
    }
}
