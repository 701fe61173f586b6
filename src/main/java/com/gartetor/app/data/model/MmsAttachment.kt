/*
 * Describes one MMS part, classifies it by the prefix of its MIME content type and gives a
 * fallback display name.
 */
package com.gartetor.app.data.model

import android.net.Uri

/**
 * Represents an MMS attachment (image, video, file).
 */
data class MmsAttachment(
    val partId: Long,
    val contentType: String,
    val uri: Uri,
    val fileName: String?,
    val fileSize: Long = 0L,
    val text: String? = null
) {
    val isImage: Boolean get() = contentType.startsWith("image/")
    val isVideo: Boolean get() = contentType.startsWith("video/")
    val isAudio: Boolean get() = contentType.startsWith("audio/")
    val isFile: Boolean get() = !isImage && !isVideo && !isAudio && contentType != "text/plain"

    /**
     * With no file name, "image/png" yields "attachment.png"; a type with no slash uses the whole
     * type as the extension.
     */
    val displayName: String
        get() = fileName ?: "attachment.${contentType.substringAfter("/")}"
}
