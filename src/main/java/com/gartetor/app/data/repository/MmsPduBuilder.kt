package com.gartetor.app.data.repository

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.ByteArrayOutputStream

/**
 * Builds the M-Send.req PDU handed to the MMS sender, in the MMS encapsulation's binary form:
 * the send headers (message type, transaction id, version, From, To, content type) followed by a
 * multipart body with the text and each readable attachment.
 */
class MmsPduBuilder(private val context: Context) {

    /**
     * Parts are the UTF-8 text (if not blank) and then every attachment that can be opened, each
     * with its content type. Unreadable attachments are logged and skipped.
     */
    fun buildSendPdu(
        recipientAddress: String,
        text: String?,
        attachmentUris: List<Uri>,
        attachmentContentTypes: List<String>
    ): ByteArray {
        // Text goes in first, then attachments in list order, so the receiver sees that order in
        // the parts. Each part is its encoded content type and its data.
        val parts = mutableListOf<Pair<ByteArray, ByteArray>>()
        text?.let {
            // Blank or null text adds nothing: text/plain (0x83) with charset (0x81) utf-8 (0xEA).
            if (it.isNotBlank()) parts.add(byteArrayOf(0x03, 0x83.toByte(), 0x81.toByte(), 0xEA.toByte()) to it.toByteArray())
        }
        attachmentUris.forEachIndexed { i, uri ->
            try {
                // A null stream skips the attachment without logging.
                context.contentResolver.openInputStream(uri)?.use { stream ->
                    val type = attachmentContentTypes.getOrElse(i) { "application/octet-stream" }
                    parts.add(textString(type) to stream.readBytes())
                }
            } catch (e: Exception) {
                Log.e("Gartetor", "Failed to read attachment $uri", e)
            }
        }

        val pdu = ByteArrayOutputStream()
        pdu.write(byteArrayOf(0x8C.toByte(), 0x80.toByte())) // X-Mms-Message-Type: m-send-req
        pdu.write(0x98) // X-Mms-Transaction-ID
        pdu.write(textString("T" + java.lang.Long.toHexString(System.currentTimeMillis())))
        pdu.write(byteArrayOf(0x8D.toByte(), 0x92.toByte())) // X-Mms-MMS-Version: 1.2
        pdu.write(byteArrayOf(0x89.toByte(), 0x01, 0x81.toByte())) // From: insert-address-token
        pdu.write(0x97) // To
        pdu.write(textString("$recipientAddress/TYPE=PLMN"))
        pdu.write(byteArrayOf(0x84.toByte(), 0xA3.toByte())) // Content-Type: application/vnd.wap.multipart.mixed
        pdu.write(uintvar(parts.size))
        parts.forEach { (type, data) ->
            pdu.write(uintvar(type.size))
            pdu.write(uintvar(data.size))
            pdu.write(type)
            pdu.write(data)
        }
        return pdu.toByteArray()
    }

    private fun textString(s: String) = s.toByteArray() + 0

    /** Variable-length unsigned integer: 7 bits a byte, most significant first, the top bit set on all but the last. */
    private fun uintvar(value: Int): ByteArray {
        val out = mutableListOf((value and 0x7F).toByte())
        var rest = value ushr 7
        while (rest != 0) {
            out.add(0, ((rest and 0x7F) or 0x80).toByte())
            rest = rest ushr 7
        }
        return out.toByteArray()
    }
}
