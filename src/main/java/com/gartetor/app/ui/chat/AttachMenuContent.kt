/*
 * Builds the three entries of the attach dropdown: gallery images and videos, camera, and any
 * file. Each entry's click first sets the shared attach-menu flag to false, closing the menu, and
 * then starts its activity-result launcher. The picked items come back through those launchers,
 * not as a return value from this class. The class is a composable lambda taking a ColumnScope, so
 * it can be passed as menu content; the scope argument goes unused.
 */
package com.gartetor.app.ui.chat

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AttachMenuContent(
    private val mediaPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val showAttachMenu: MutableState<Boolean>,
    private val filePickerLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val cameraLauncher: ManagedActivityResultLauncher<Void?, Bitmap?>,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        // The request asks for both images and videos, and the launcher's result type is a list of
        // Uris.
        DropdownMenuItem(
            onClick = {
                showAttachMenu.value = false
                mediaPickerLauncher.launch(
                    PickVisualMediaRequest(
                        ActivityResultContracts.PickVisualMedia.ImageAndVideo
                    )
                )
            },
            text = { Text("Photos & Videos") },
            leadingIcon = { Icon(Icons.Default.PhotoLibrary, contentDescription = null) },
        )

        // Null is the only input the Void? launcher accepts; its result is a Bitmap that may be
        // null.
        DropdownMenuItem(
            onClick = {
                showAttachMenu.value = false
                cameraLauncher.launch(null)
            },
            text = { Text("Camera") },
            leadingIcon = { Icon(Icons.Default.PhotoCamera, contentDescription = null) },
        )

        DropdownMenuItem(
            onClick = {
                showAttachMenu.value = false
                filePickerLauncher.launch(arrayOf("*/*"))
            },
            text = { Text("File") },
            leadingIcon = { Icon(Icons.Default.InsertDriveFile, contentDescription = null) },
        )
    }
}
