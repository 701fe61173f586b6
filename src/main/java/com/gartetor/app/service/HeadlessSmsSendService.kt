package com.gartetor.app.service

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.telephony.SmsManager
import android.util.Log

/**
 * Headless SMS sending service.
 * Takes the recipients from the intent's sms:/smsto:/mms:/mmsto: data URI
 * and the message body from EXTRA_TEXT, sends it as a quick reply and stops itself.
 */
class HeadlessSmsSendService : Service() {

    /**
     * Handles one send request per start and always stops afterwards, whether or not anything was
     * sent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) {
            stopSelf()
            return START_NOT_STICKY
        }

        // dataString is the encoded URI form ("+" arrives as %2B), so it is decoded before the
        // scheme text is removed wherever it appears.
        val dataStr  = intent.dataString?.let { Uri.decode(it) }
        val address  = dataStr?.replace("sms:", "")
                               ?.replace("smsto:", "")
                               ?.replace("mms:", "")
                               ?.replace("mmsto:", "")
        val text     = intent.getStringExtra(Intent.EXTRA_TEXT)

        // If either the recipient or the text is missing, nothing is sent.
        if (address != null && text != null) {
            try {
                val smsManager = getSystemService(SmsManager::class.java)
                // Divided for the default SMS subscription, and sent to each of the recipients, which
                // arrive joined by "," or ";".
                val parts = smsManager.createForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId()).divideMessage(text)
                for (recipient in address.split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }) {
                    smsManager.sendMultipartTextMessage(recipient, null, parts, null, null)
                }
                Log.d("Gartetor", "Quick reply sent to $address")
            } catch (e: Exception) {
                Log.e("Gartetor", "Failed to send quick reply", e)
            }
        }

        stopSelf()
        // Not sticky, so the system does not restart the service after killing it.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
