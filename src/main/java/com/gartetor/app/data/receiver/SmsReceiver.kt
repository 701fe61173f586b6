/*
 * Handles SMS_DELIVER broadcasts by merging each sender's parts into one body and storing it as an
 * unread inbox row in the system SMS provider. It then checks the block list on a background
 * coroutine and posts a notification unless the sender is blocked. postNotification is shared with
 * SmsSentReceiver and creates the "messages" channel before each notify, so callers need no setup
 * step first.
 */
package com.gartetor.app.data.receiver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log
import com.gartetor.app.MainActivity
import com.gartetor.app.R
import com.gartetor.app.data.db.GartetorDatabase
import com.gartetor.app.data.repository.CategoryRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * BroadcastReceiver for incoming SMS messages (SMS_DELIVER broadcasts).
 * Only delivered to the default SMS app.
 */
class SmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_DELIVER_ACTION) return

        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        // A null or empty result means there is nothing to store or notify.
        if (messages.isNullOrEmpty()) return

        // A long text arrives as several parts in one broadcast, so each sender's parts are joined
        // into one message.
        for (parts in messages.groupBy { it.displayOriginatingAddress }.values) {
            val smsMessage = parts.first()
            // Grouping by address puts null addresses in their own group, and that whole group is
            // skipped here.
            val sender = smsMessage.displayOriginatingAddress ?: continue
            // Parts are joined in broadcast order with no separator, and a null part body adds
            // nothing; e.g. parts "Hel" and "lo" give "Hello".
            val body = parts.joinToString("") { it.displayMessageBody ?: "" }
            // The first part's timestamp stands for the whole joined message.
            val timestamp = smsMessage.timestampMillis

            Log.d("Gartetor", "SMS received from ${sender.takeLast(4)}: [body redacted]")

            // Write to SMS content provider
            try {
                val values = ContentValues().apply {
                    put(Telephony.Sms.ADDRESS, sender)
                    put(Telephony.Sms.BODY, body)
                    put(Telephony.Sms.DATE, timestamp)
                    put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX)
                    put(Telephony.Sms.READ, 0) // 0 = unread, 1 = read
                    put(Telephony.Sms.SEEN, 0)
                }
                // Insert failures are logged and swallowed, so the block check and notification
                // still run.
                context.contentResolver.insert(Telephony.Sms.CONTENT_URI, values)
            } catch (e: Exception) {
                Log.e("Gartetor", "Failed to write SMS to provider", e)
            }

            // Check if sender is blocked before notifying
            // Insert still happens regardless — history is preserved
            checkBlockedAndNotify(context, sender, body)
        }
    }

    private fun checkBlockedAndNotify(context: Context, sender: String, body: String) {
        // The database lookup runs on the IO dispatcher, so onReceive returns without waiting for
        // it.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val db = GartetorDatabase.getDatabase(context)
                // A new repository is built for each message handled.
                val repo = CategoryRepository(db.categoryDao(), db.contactCategoryDao())
                val isBlocked = repo.isBlocked(sender)
                if (!isBlocked) {
                    showNotification(context, sender, body)
                } else {
                    Log.d("Gartetor", "SMS from blocked contact $sender — notification suppressed")
                }
            } catch (e: Exception) {
                // On failure, show notification (fail open)
                Log.e("Gartetor", "Block check failed, showing notification", e)
                showNotification(context, sender, body)
            }
        }
    }

    private fun showNotification(context: Context, sender: String, body: String) {
        // Tapping the notification only opens MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        val open = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        // Using the sender's hash as the id makes a newer message from the same sender replace its
        // earlier notification instead of stacking.
        postNotification(context, sender.hashCode()) {
            setContentTitle(sender).setContentText(body).setContentIntent(open).setAutoCancel(true)
        }
    }
}

/** Posts a notification on the messages channel, which it creates first. */
internal fun postNotification(context: Context, id: Int, build: Notification.Builder.() -> Unit) {
    val manager = context.getSystemService(NotificationManager::class.java)
    // Creating a channel that already exists does no harm, so each post can call this without
    // tracking whether setup happened.
    manager.createNotificationChannel(
        NotificationChannel("messages", context.getString(R.string.channel_messages), NotificationManager.IMPORTANCE_DEFAULT)
    )
    // The small icon is set before the caller's block runs, so the block can override it, and the
    // builder's channel id matches the channel created above.
    manager.notify(id, Notification.Builder(context, "messages").setSmallIcon(android.R.drawable.sym_action_chat).apply(build).build())
}
