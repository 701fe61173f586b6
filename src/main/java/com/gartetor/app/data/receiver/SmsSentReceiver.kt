/*
 * Receives the sent and delivered callbacks for outgoing SMS. It reads the provider row id and
 * recipient address from intent extras and the outcome from the broadcast's resultCode. Each
 * handled outcome updates the STATUS column of that row, and most also post a status notification
 * through postNotification. Intents that use other action names are ignored, and intents without
 * the id extra leave the provider untouched.
 */
package com.gartetor.app.data.receiver

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log

/**
 * BroadcastReceiver for SMS sent/delivered status callbacks.
 * Updates message status in the provider.
 */
class SmsSentReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_SMS_SENT = "com.gartetor.app.SMS_SENT"
        const val ACTION_SMS_DELIVERED = "com.gartetor.app.SMS_DELIVERED"
        const val EXTRA_MESSAGE_ID = "gartetor_message_id"
        const val EXTRA_ADDRESS = "gartetor_address"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing id falls back to -1, which updateMessageStatus treats as no row, so only the
        // notification is posted.
        val messageId = intent.getLongExtra(EXTRA_MESSAGE_ID, -1L)
        val address = intent.getStringExtra(EXTRA_ADDRESS) ?: ""

        // Any other action matches no branch and is ignored.
        when (intent.action) {
            ACTION_SMS_SENT -> handleSentStatus(context, messageId, address, resultCode)
            ACTION_SMS_DELIVERED -> handleDeliveryStatus(context, messageId, address, resultCode)
        }
    }

    private fun handleSentStatus(context: Context, messageId: Long, address: String, resultCode: Int) {
        // Result codes not listed here change nothing and post no notification.
        when (resultCode) {
            android.app.Activity.RESULT_OK -> {
                Log.d("Gartetor", "SMS sent successfully: id=$messageId to=$address")
                // A successful send marks the row pending rather than complete, because completion
                // comes from the delivery report handled below.
                updateMessageStatus(context, messageId, Telephony.Sms.STATUS_PENDING)
                showStatusNotification(context, address, StatusType.SENT)
            }
            // Each listed error takes the same path: the row is marked failed and a failure
            // notification is posted.
            android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE -> {
                Log.e("Gartetor", "SMS send failed (generic): id=$messageId")
                updateMessageStatus(context, messageId, Telephony.Sms.STATUS_FAILED)
                showStatusNotification(context, address, StatusType.FAILED)
            }
            android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF -> {
                Log.e("Gartetor", "SMS send failed (radio off): id=$messageId")
                updateMessageStatus(context, messageId, Telephony.Sms.STATUS_FAILED)
                showStatusNotification(context, address, StatusType.FAILED)
            }
            android.telephony.SmsManager.RESULT_ERROR_NULL_PDU -> {
                Log.e("Gartetor", "SMS send failed (null PDU): id=$messageId")
                updateMessageStatus(context, messageId, Telephony.Sms.STATUS_FAILED)
                showStatusNotification(context, address, StatusType.FAILED)
            }
            android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE -> {
                Log.e("Gartetor", "SMS send failed (no service): id=$messageId")
                updateMessageStatus(context, messageId, Telephony.Sms.STATUS_FAILED)
                showStatusNotification(context, address, StatusType.FAILED)
            }
        }
    }

    private fun handleDeliveryStatus(context: Context, messageId: Long, address: String, resultCode: Int) {
        when (resultCode) {
            android.app.Activity.RESULT_OK -> {
                Log.d("Gartetor", "SMS delivered: id=$messageId to=$address")
                updateMessageStatus(context, messageId, Telephony.Sms.STATUS_COMPLETE)
                showStatusNotification(context, address, StatusType.DELIVERED)
            }
            // A cancelled delivery marks the row failed but, unlike the send errors, posts no
            // notification.
            android.app.Activity.RESULT_CANCELED -> {
                Log.w("Gartetor", "SMS delivery failed: id=$messageId")
                updateMessageStatus(context, messageId, Telephony.Sms.STATUS_FAILED)
            }
        }
    }

    private fun updateMessageStatus(context: Context, messageId: Long, status: Int) {
        // Ids of zero or below, including the -1 default, name no row, so nothing is written.
        if (messageId <= 0) return
        try {
            val values = ContentValues().apply {
                put(Telephony.Sms.STATUS, status)
                // Failure also rewrites TYPE to MESSAGE_TYPE_FAILED, while the other statuses
                // leave the type as it is.
                if (status == Telephony.Sms.STATUS_FAILED) {
                    put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_FAILED)
                }
            }
            // Update errors are logged and swallowed here, so the caller still posts its
            // notification.
            context.contentResolver.update(
                Telephony.Sms.CONTENT_URI,
                values,
                "_id = ?",
                arrayOf(messageId.toString())
            )
        } catch (e: Exception) {
            Log.e("Gartetor", "Failed to update message status", e)
        }
    }

    private fun showStatusNotification(context: Context, address: String, type: StatusType) {
        val title = when (type) {
            StatusType.SENT -> "Message sent"
            StatusType.DELIVERED -> "Message delivered"
            StatusType.FAILED -> "Message failed"
        }
        // All statuses for one address share a single id, so a later status replaces the earlier
        // one, and the "status:" prefix hashes a different key from the plain sender string
        // SmsReceiver uses.
        postNotification(context, "status:$address".hashCode()) {
            setContentTitle(title).setContentText("To $address").setAutoCancel(true)
        }
    }

    /**
     * Chooses only the notification title; the stored provider status is passed separately.
     */
    enum class StatusType {
        SENT, DELIVERED, FAILED
    }
}
