/*
 * Reads a thread's MMS messages from the Telephony provider and sends new MMS through SmsManager.
 * getMmsMessages queries the mms table newest first, then calls getMmsAddress and getMmsParts for
 * each row; the first text/plain part becomes the body and all other parts become attachments.
 * sendMms has MmsPduBuilder encode the outgoing message, writes the bytes to a cache file exposed
 * through the FileProvider authority "<package>.mms", and passes that content URI to
 * sendMultimediaMessage. The only state the methods share is the context's ContentResolver.
 */
package com.gartetor.app.data.repository

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager
import android.util.Log
import androidx.core.content.FileProvider
import com.gartetor.app.data.model.DeliveryStatus
import com.gartetor.app.data.model.Message
import com.gartetor.app.data.model.MessageType
import com.gartetor.app.data.model.MmsAttachment
import java.io.InputStream

/**
 * MMS (Multimedia Messaging Service) repository.
 * Reads MMS from content://mms and its parts from content://mms/<id>/part.
 * Sending goes through SmsManager.sendMultimediaMessage().
 */
class MmsRepository(private val context: Context) {

    private val contentResolver: ContentResolver = context.contentResolver

    fun getMmsMessages(threadId: Long, limit: Int = 100): List<Message> {
        val messages = mutableListOf<Message>()
        // The LIMIT clause is appended to the sort order string, so only the newest `limit` rows
        // come back. A null cursor yields an empty list.
        val cursor = contentResolver.query(
            Telephony.Mms.CONTENT_URI,
            arrayOf(
                Telephony.Mms._ID,
                Telephony.Mms.THREAD_ID,
                Telephony.Mms.DATE,
                Telephony.Mms.MESSAGE_BOX,
                Telephony.Mms.READ,
                Telephony.Mms.SUBJECT
            ),
            "${Telephony.Mms.THREAD_ID} = ?",
            arrayOf(threadId.toString()),
            "${Telephony.Mms.DATE} DESC LIMIT $limit"
        ) ?: return messages

        cursor.use {
            while (it.moveToNext()) {
                val id = it.getLong(it.getColumnIndexOrThrow(Telephony.Mms._ID))
                // The provider stores DATE in seconds, and Message timestamps are in milliseconds,
                // so a stored value of 1000 becomes 1,000,000.
                val date = it.getLong(it.getColumnIndexOrThrow(Telephony.Mms.DATE)) * 1000
                val msgBox = it.getInt(it.getColumnIndexOrThrow(Telephony.Mms.MESSAGE_BOX))
                val read = it.getInt(it.getColumnIndexOrThrow(Telephony.Mms.READ))
                val subject = it.getString(it.getColumnIndexOrThrow(Telephony.Mms.SUBJECT))

                // Each row runs at least two more queries, one for the address and one for the
                // parts. Every non-text part is also read in full to measure it, so the cost grows
                // with both `limit` and attachment size.
                val address = getMmsAddress(id, msgBox)
                val parts = getMmsParts(id)
                // Only the first text/plain part supplies the body. The filter below drops every
                // text/plain part from the attachments, so any further text parts are lost. With
                // no text part, the subject is used, and with no subject, an empty string.
                val text = parts.find { p -> p.contentType == "text/plain" }?.text
                    ?: subject ?: ""
                val attachments = parts.filter { p -> p.contentType != "text/plain" }

                messages.add(
                    Message(
                        id = id,
                        threadId = threadId,
                        address = address,
                        body = text,
                        timestamp = date,
                        type = when (msgBox) {
                            // Any other box value, such as an outbox message, is reported as
                            // RECEIVED.
                            Telephony.Mms.MESSAGE_BOX_INBOX -> MessageType.RECEIVED
                            Telephony.Mms.MESSAGE_BOX_SENT -> MessageType.SENT
                            Telephony.Mms.MESSAGE_BOX_DRAFTS -> MessageType.DRAFT
                            Telephony.Mms.MESSAGE_BOX_FAILED -> MessageType.FAILED
                            else -> MessageType.RECEIVED
                        },
                        isRead = read == 1,
                        isMms = true,
                        attachments = attachments,
                        status = DeliveryStatus.NONE
                    )
                )
            }
        }
        return messages
    }

    private fun getMmsAddress(mmsId: Long, msgBox: Int): String {
        // Addresses stored in content://mms/<id>/addr
        val addrUri = Uri.parse("content://mms/$mmsId/addr")
        // type 137 = FROM for inbox, 151 = TO for outbox
        val typeStr = if (msgBox == Telephony.Mms.MESSAGE_BOX_INBOX) "137" else "151"
        val cursor = contentResolver.query(
            addrUri,
            arrayOf(Telephony.Mms.Addr.ADDRESS, Telephony.Mms.Addr.TYPE),
            "${Telephony.Mms.Addr.TYPE} = ?",
            arrayOf(typeStr),
            null
        )
        cursor?.use {
            // Only the first matching row is used, so a message with several recipients reports
            // just one of them.
            if (it.moveToFirst()) {
                val addr = it.getString(0)
                // Outgoing messages may carry a placeholder instead of a real address
                if (addr != null && addr != "insert-address-token") return addr
            }
        }
        // Fallback: the opposite address type
        val fallbackType = if (typeStr == "137") "151" else "137"
        // This query runs when the first query found no row, or found a null or placeholder
        // address. It returns the first address of the opposite type as stored, or an empty string
        // when there is no row or the cursor is null.
        val fallback = contentResolver.query(
            addrUri, arrayOf(Telephony.Mms.Addr.ADDRESS),
            "${Telephony.Mms.Addr.TYPE} = ?", arrayOf(fallbackType), null
        )
        return fallback?.use { if (it.moveToFirst()) it.getString(0) else "" } ?: ""
    }

    fun getMmsParts(mmsId: Long): List<MmsAttachment> {
        val parts = mutableListOf<MmsAttachment>()
        val partsUri = Uri.parse("content://mms/$mmsId/part")
        val cursor = contentResolver.query(
            partsUri,
            arrayOf(
                Telephony.Mms.Part._ID,
                Telephony.Mms.Part.CONTENT_TYPE,
                Telephony.Mms.Part.NAME,
                Telephony.Mms.Part.CONTENT_LOCATION,
                Telephony.Mms.Part._DATA,
                Telephony.Mms.Part.TEXT
            ),
            null, null, null
        ) ?: return parts

        cursor.use {
            while (it.moveToNext()) {
                val partId = it.getLong(it.getColumnIndexOrThrow(Telephony.Mms.Part._ID))
                // A part with a null content type is skipped entirely.
                val contentType = it.getString(it.getColumnIndexOrThrow(Telephony.Mms.Part.CONTENT_TYPE)) ?: continue
                // When NAME is null, the content location becomes the file name, and it may also
                // be null.
                val name = it.getString(it.getColumnIndexOrThrow(Telephony.Mms.Part.NAME))
                    ?: it.getString(it.getColumnIndexOrThrow(Telephony.Mms.Part.CONTENT_LOCATION))
                val text = it.getString(it.getColumnIndexOrThrow(Telephony.Mms.Part.TEXT))
                val partUri = Uri.parse("content://mms/part/$partId")

                // Skip SMIL layout parts
                if (contentType == "application/smil") continue

                // The size is found by reading the whole part into memory. Text parts get 0, and a
                // part that cannot be opened or read also gets 0, with a logged warning.
                val size = if (contentType != "text/plain") {
                    try {
                        contentResolver.openInputStream(partUri)?.use { stream ->
                            stream.readBytes().size.toLong()
                        } ?: 0L
                    } catch (e: Exception) {
                        Log.w("Gartetor", "Could not get size for MMS part $partId", e)
                        0L
                    }
                } else 0L

                parts.add(
                    MmsAttachment(
                        partId = partId,
                        contentType = contentType,
                        uri = partUri,
                        fileName = name,
                        fileSize = size,
                        text = if (contentType == "text/plain") text else null
                    )
                )
            }
        }
        return parts
    }

    fun getAttachmentStream(partUri: Uri): InputStream? {
        return try {
            // Any exception while opening is logged and turned into null. On success, the caller
            // owns the stream and must close it.
            contentResolver.openInputStream(partUri)
        } catch (e: Exception) {
            Log.e("Gartetor", "Failed to open MMS part: $partUri", e)
            null
        }
    }

    /**
     * Send an MMS through SmsManager using a PDU written to a cache file. Returns false when the PDU
     * could not be written or SmsManager refused it.
     */
    fun sendMms(
        address: String,
        body: String?,
        attachmentUris: List<Uri>,
        attachmentTypes: List<String>
    ): Boolean {
        val pduBuilder = MmsPduBuilder(context)
        // Attachments that cannot be read are left out of the PDU without notice, so the send
        // still goes ahead without them.
        val pdu = pduBuilder.buildSendPdu(address, body, attachmentUris, attachmentTypes)

        // getSystemService with the class returns the default SmsManager instance.
        val smsManager = context.getSystemService(SmsManager::class.java)

        // Write the PDU out and hand its location to SmsManager
        val contentUri = writePduToProvider(pdu)
        // If writing fails, nothing is sent and the caller gets false.
        if (contentUri != null) {
            try {
                // No sent intent is passed, so no send result comes back here. A refused send is
                // logged and reported as false.
                smsManager.sendMultimediaMessage(context, contentUri, null, null, null)
                // True only means that sendMultimediaMessage did not throw. Whether the message
                // was delivered or accepted by the network is not known here.
                return true
            } catch (e: Exception) {
                Log.e("Gartetor", "Failed to send MMS", e)
            }
        }
        return false
    }

    private fun writePduToProvider(pdu: ByteArray): Uri? {
        return try {
            // Store as temp file for MmsService
            val tempFile = java.io.File(context.cacheDir, "mms_send_${System.currentTimeMillis()}.dat")
            // The file name includes the current time in milliseconds, so two sends in the same
            // millisecond write to the same file. writeBytes replaces any earlier content.
            tempFile.writeBytes(pdu)
            // SmsManager reads the PDU through a content URI, so the file is served by the app's FileProvider.
            FileProvider.getUriForFile(context, "${context.packageName}.mms", tempFile)
        } catch (e: Exception) {
            // getUriForFile throws if no FileProvider is registered for the authority or if the
            // cache path is not among its configured paths. Either case ends up here and makes
            // sendMms return false.
            Log.e("Gartetor", "Failed to write MMS PDU", e)
            null
        }
    }
}
