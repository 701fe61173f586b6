package com.gartetor.app.data.repository

import android.content.Context
import android.net.Uri
import android.util.Log

/**
 * Assembles the payload handed to the MMS sender.
 * The result is the raw bytes of the text followed by the raw bytes of
 * each readable attachment; no MMS PDU headers are encoded.
 */
class MmsPduBuilder(private val context: Context) {

    /**
     * Concatenates the UTF-8 text (if not blank) and the contents of every
     * attachment that can be opened. Unreadable attachments are logged and skipped.
     */
    fun buildSendPdu(
        recipientAddress: String,
        text: String?,
        attachmentUris: List<Uri>,
        attachmentContentTypes: List<String>
    ): ByteArray {
        // Text goes in first, then attachments in list order, so the receiver sees that order in
        // the bytes.
        val parts = mutableListOf<ByteArray>()
        text?.let {
            // Blank or null text adds nothing; toByteArray() encodes as UTF-8.
            if (it.isNotBlank()) parts.add(it.toByteArray())
        }
        attachmentUris.forEach { uri ->
            try {
                // A null stream skips the attachment without logging.
                context.contentResolver.openInputStream(uri)?.use { stream ->
                    parts.add(stream.readBytes())
                }
            } catch (e: Exception) {
                Log.e("Gartetor", "Failed to read attachment $uri", e)
            }
        }

        // An empty list folds to an empty array.
        return parts.fold(byteArrayOf()) { acc, b -> acc + b }
    }
}
