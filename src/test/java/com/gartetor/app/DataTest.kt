package com.gartetor.app

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import com.gartetor.app.data.model.Conversation
import com.gartetor.app.data.model.DeliveryStatus
import com.gartetor.app.data.model.MessageType
import com.gartetor.app.data.receiver.SmsSentReceiver
import com.gartetor.app.data.repository.CategoryRepository
import com.gartetor.app.data.repository.MmsPduBuilder
import com.gartetor.app.data.repository.MmsRepository
import com.gartetor.app.data.repository.SmsRepository
import com.gartetor.app.service.HeadlessSmsSendService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DataTest {
    @get:Rule val app = Fixture()
    /**
     * Lazy so the repository is built from the database that Fixture.before() has just opened for
     * this test, not from one left by an earlier test.
     */
    private val categories by lazy { CategoryRepository(app.db.categoryDao(), app.db.contactCategoryDao()) }
    private val sms by lazy { SmsRepository(app.context) }
    /**
     * A few bytes that stand in for image content; tests compare them byte for byte after they
     * pass through a provider or a PDU.
     */
    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)

    /**
     * Takes one snapshot of the category Flow, in tab order, rather than collecting it.
     */
    private fun names() = runBlocking { categories.categories.first().map { it.name } }

    @Test
    fun categoriesAreAddedEditedReorderedAndDeleted() = runBlocking {
        // A fresh database already holds the default category with id 1 and the blocked category,
        // in that order.
        assertEquals(listOf("All", "Blocked"), names())
        val default = app.db.categoryDao().getById(1)!!
        assertTrue(default.isDefault)
        val blocked = categories.categories.first()[1]
        assertTrue(blocked.isBlocked)
        val work = categories.addCategory("Work", "#4CAF50")
        val home = categories.addCategory("Home")
        categories.updateCategory(app.db.categoryDao().getById(work)!!.copy(name = "Job"))
        // Takes the full id list in the wanted order; the result shows the renamed category keeps
        // its id and moves to the end.
        categories.reorderCategories(listOf(1, blocked.id, home, work))
        assertEquals(listOf("All", "Blocked", "Home", "Job"), names())
        categories.assignToCategory("+15550100", work)
        // The contact assigned at the step above loses that assignment when its category is
        // deleted, so it ends up in no category at all.
        categories.deleteCategory(work)
        assertEquals(listOf("All", "Blocked", "Home"), names())
        assertEquals(emptyList<Long>(), categories.getCategoryIds("+15550100"))
    }

    @Test
    fun contactsAreAssignedMovedBlockedAndUnblocked() = runBlocking {
        val work = categories.addCategory("Work")
        val home = categories.addCategory("Home")
        val blocked = app.db.categoryDao().getBlockedCategory()!!.id
        // Thread 1's address carries spaces and parentheses; the filters below still match it to
        // "+15550100", so addresses are compared after normalising the formatting.
        val convs = listOf(conversation(1, "+1 (555) 0100", unread = 2), conversation(2, "+15550200", unread = 1))
        categories.assignToCategory("+15550100", work)
        // Differently formatted numbers count as one contact, and the repeated work assignment on
        // the next line adds no duplicate: two ids, not three.
        categories.assignToCategory("+1 555 0100", home)
        categories.assignToCategory("+15550100", work)
        assertEquals(setOf(home, work), categories.getCategoryIds("+15550100").toSet())
        assertEquals(2, categories.getCategoryIds("+15550100").size)
        // Moving replaces every existing assignment, unlike assignToCategory, which adds one.
        categories.moveToCategory("+15550100", home)
        assertEquals(listOf(home), categories.getCategoryIds("+15550100"))
        assertEquals(listOf(1L), categories.filterByCategory(convs, home).map { it.threadId })
        // Category 1 is the default one and counts every conversation: 2 unread in thread 1 plus 1
        // in thread 2 gives 3.
        assertEquals(3, categories.getUnreadCountForCategory(convs, 1))

        // Once blocked, the contact drops out of the default and user categories even though it is
        // assigned to home again on the next line, and appears only under the blocked category.
        categories.blockContact("+15550100")
        categories.assignToCategory("+15550100", home)
        assertTrue(categories.isBlocked("+1 555 0100"))
        assertEquals(listOf(2L), categories.filterByCategory(convs, 1).map { it.threadId })
        assertEquals(listOf(1L), categories.filterByCategory(convs, blocked).map { it.threadId })
        assertEquals(emptyList<Long>(), categories.filterByCategory(convs, home).map { it.threadId })
        // Only thread 1 is blocked, so the blocked count is its 2 unread messages.
        assertEquals(2, categories.getUnreadCountForCategory(convs, blocked))

        categories.unblockContact("+15550100")
        assertFalse(categories.isBlocked("+15550100"))
        // Unblocking puts thread 1 back into the default category; both threads show again, in the
        // list's order.
        assertEquals(listOf(1L, 2L), categories.filterByCategory(convs, 1).map { it.threadId })
    }

    /**
     * Fills only the fields the category filters read: thread id, address and unread count; the
     * rest are placeholders.
     */
    private fun conversation(threadId: Long, address: String, unread: Int) =
        Conversation(threadId, address, null, null, "", 0, 1, unread)

    @Test
    fun conversationsAndMessagesComeFromTheProvidersWithMmsMerged() {
        // The contact number is formatted differently from the SMS address, yet it resolves to the
        // contact name below.
        app.standIns.addContact(app.context, "Alice", "+1 555-0100")
        app.sms("+15550100", "first", 1000, read = 1)
        app.sms("+15550200", "other", 2000)
        app.sms("+15550100", "second", 3000, type = Telephony.Sms.MESSAGE_TYPE_SENT, read = 1)
        // MMS dates are in seconds, so 2 means 2000 ms, which puts this MMS between the SMS at
        // 1000 and the one at 3000.
        app.mms("+15550100", "picture", png, dateSeconds = 2)

        val convs = sms.getConversations()
        // Conversations come newest first: the thread whose latest message is at 3000 comes before
        // the one at 2000.
        assertEquals(listOf("+15550100", "+15550200"), convs.map { it.address })
        with(convs[0]) {
            assertEquals("Alice", contactName)
            assertEquals("second", snippet)
            assertEquals(3000L, timestamp)
            assertEquals(2, messageCount)
            // Both SMS in this thread were inserted with read = 1; the other thread's single SMS
            // keeps the default read = 0 and counts as 1 unread.
            assertEquals(0, unreadCount)
        }
        assertNull(convs[1].contactName)
        assertEquals(1, convs[1].unreadCount)

        val messages = sms.getMessages(convs[0].threadId, limit = 10)
        // Messages are merged from both providers and sorted oldest first by time: 1000, 2000 for
        // the MMS, then 3000.
        assertEquals(listOf("first", "picture", "second"), messages.map { it.body })
        assertEquals(listOf(MessageType.RECEIVED, MessageType.RECEIVED, MessageType.SENT), messages.map { it.type })
        assertTrue(messages[1].isMms)
        // A limit keeps the newest messages and still returns them oldest first: of the three,
        // "picture" and "second".
        assertEquals(listOf("picture", "second"), sms.getMessages(convs[0].threadId, limit = 2).map { it.body })
    }

    @Test
    fun mmsWithTextAndImageReadsBackAsOneMessage() {
        app.mms("+15550100", "look", png, dateSeconds = 5)
        // single() also checks that the text part and the image part come back as one message, not
        // two.
        val message = MmsRepository(app.context).getMmsMessages(app.threadOf("+15550100")).single()
        assertEquals("look", message.body)
        assertEquals("+15550100", message.address)
        // The 5 seconds stored by the provider come back as 5000 milliseconds.
        assertEquals(5000L, message.timestamp)
        val attachment = message.attachments.single()
        assertTrue(attachment.isImage)
        assertEquals(png.size.toLong(), attachment.fileSize)
        // The attachment URI opens to exactly the bytes that were stored.
        assertArrayEquals(png, MmsRepository(app.context).getAttachmentStream(attachment.uri)!!.use { it.readBytes() })
    }

    @Test
    fun sendPduHasSendHeadersAndTextAndImageParts() {
        val image = File(app.context.cacheDir, "a.png").apply { writeBytes(png) }
        // The second URI points to a file that is never written; the expected body below has only
        // the text part and one image part, so an unreadable attachment is left out.
        val pdu = MmsPduBuilder(app.context).buildSendPdu("+15550100", "hi",
            listOf(Uri.fromFile(image), Uri.fromFile(File(app.context.cacheDir, "missing"))), listOf("image/png", "image/png"))
        assertArrayEquals(byteArrayOf(0x8C.toByte(), 0x80.toByte(), 0x98.toByte()), pdu.copyOfRange(0, 3))
        // The recipient is written as the number with a "/TYPE=PLMN" suffix, after its field byte
        // and ended by a zero byte.
        val to = byteArrayOf(0x97.toByte()) + "+15550100/TYPE=PLMN".toByteArray() + 0
        // ISO-8859-1 maps each byte to exactly one char, so a substring search on the strings is a
        // byte-sequence search on the PDU.
        assertTrue(String(pdu, Charsets.ISO_8859_1).contains(String(to, Charsets.ISO_8859_1)))
        // Content type multipart.mixed, two parts: text/plain utf-8 "hi", then image/png with its bytes.
        val body = byteArrayOf(0x84.toByte(), 0xA3.toByte(), 2, 4, 2, 3, 0x83.toByte(), 0x81.toByte(), 0xEA.toByte()) +
            "hi".toByteArray() + byteArrayOf(10, png.size.toByte()) + "image/png".toByteArray() + 0 + png
        // The expected body is compared with the PDU's tail, so the parts must be the last bytes
        // the builder writes.
        assertArrayEquals(body, pdu.copyOfRange(pdu.size - body.size, pdu.size))
    }

    @Test
    fun sendMmsHandsThePduFileToSmsManager() {
        val image = File(app.context.cacheDir, "a.png").apply { writeBytes(png) }
        // With null text only the image part is expected, so the PDU ends with the image bytes.
        MmsRepository(app.context).sendMms("+15550100", null, listOf(Uri.fromFile(image)), listOf("image/png"))
        // The shadow records the content URI that the PDU was written to; reading it back through
        // the resolver gives the bytes handed to SmsManager.
        val uri = app.smsManager.lastSentMultimediaMessageParams.contentUri
        val pdu = app.context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertEquals(0x8C.toByte(), pdu[0])
        assertTrue(String(pdu, Charsets.ISO_8859_1).endsWith(String(png, Charsets.ISO_8859_1)))
    }

    @Test
    fun sentSmsGetsItsStatusFromSmsSentReceiver() {
        // The outgoing message is stored in the SMS provider as SENT before any result arrives.
        sms.sendSms("+15550100", "hello")
        val params = app.smsManager.lastSentTextMessageParams
        assertEquals("+15550100", params.destinationAddress)
        assertEquals("hello", params.text)
        val thread = app.threadOf("+15550100")
        // A local function so every call queries the provider again and sees the status the
        // receiver has just written.
        fun stored() = sms.getMessages(thread, 10).single()
        assertEquals(MessageType.SENT, stored().type)

        // Firing the sent PendingIntent with RESULT_OK makes the receiver run, but only once the
        // main looper is idled on the next line.
        params.sentIntent.send(Activity.RESULT_OK)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Sent but not yet confirmed as delivered counts as PENDING.
        assertEquals(DeliveryStatus.PENDING, stored().status)
        params.deliveryIntent.send(Activity.RESULT_OK)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(DeliveryStatus.DELIVERED, stored().status)
        assertEquals("Message delivered", notifications().single().extras.getString("android.title"))

        // A later error result overrides DELIVERED: status and type both become FAILED, and
        // single() shows that the failure notification takes the place of the delivered one.
        params.sentIntent.send(SmsManager.RESULT_ERROR_NO_SERVICE)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(DeliveryStatus.FAILED, stored().status)
        assertEquals(MessageType.FAILED, stored().type)
        assertEquals("Message failed", notifications().single().extras.getString("android.title"))

        // 400 characters are too long for one SMS, so the multipart API is used; the test expects
        // three parts.
        sms.sendSms("+15550100", "x".repeat(400))
        assertEquals(3, app.smsManager.lastSentMultipartTextMessageParams.parts.size)
        // Each part's sent PendingIntent is aimed at SmsSentReceiver, so multipart sends report
        // their status the same way.
        assertEquals(SmsSentReceiver::class.java.name,
            shadowOf(app.smsManager.lastSentMultipartTextMessageParams.sentIntents[0]).savedIntent.component!!.className)
    }

    /**
     * Reads every notification the shadowed NotificationManager is currently showing.
     */
    private fun notifications() = shadowOf(app.context.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun markThreadReadAndDeleteThread() {
        app.sms("+15550100", "a", 1000)
        app.sms("+15550100", "b", 2000)
        app.sms("+15550200", "c", 3000)
        val thread = app.threadOf("+15550100")
        sms.markThreadRead(thread)
        // Conversations are newest first: "+15550200" at 3000 still has 1 unread; the marked
        // thread now has 0.
        assertEquals(listOf(1, 0), sms.getConversations().map { it.unreadCount })
        sms.deleteThread(thread)
        // Deleting the thread removes both of its SMS, so only the other address is left.
        assertEquals(listOf("+15550200"), sms.getConversations().map { it.address })
    }

    @Test
    fun deliveredSmsIsStoredUnreadAndNotifiedUnlessBlocked() {
        // Runs inside runBlocking because the test body itself is not a coroutine.
        runBlocking { categories.blockContact("+15550999") }
        app.context.sendBroadcast(deliverIntent("+15550999", "spam"))
        app.context.sendBroadcast(deliverIntent("+15550100", "Hel", "lo"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The blocked sender's message is still stored; only its notification is held back.
        val stored = listOf("+15550100", "+15550999").map { sms.getMessages(app.threadOf(it), 5).single() }
        // The two parts "Hel" and "lo" are joined in order into one stored message.
        assertEquals(listOf("Hello", "spam"), stored.map { it.body })
        assertTrue(stored.all { !it.isRead && it.type == MessageType.RECEIVED })
        val deadline = System.currentTimeMillis() + 5000
        // The notification is posted off the main looper, so the test polls the wall clock for up
        // to five seconds instead of idling.
        while (notifications().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // A short extra wait gives any further notification time to appear, so that single() below
        // proves the blocked sender raised none.
        Thread.sleep(300)
        val posted = notifications().single()
        assertEquals("+15550100", posted.extras.getString("android.title"))
        assertEquals("Hello", posted.extras.getCharSequence("android.text").toString())
    }

    /**
     * An SMS_DELIVER broadcast as the radio sends it: one 3GPP deliver PDU a part with a UCS-2 body,
     * behind a concatenation header when there are several parts.
     */
    private fun deliverIntent(from: String, vararg parts: String): Intent {
        val digits = from.removePrefix("+")
        // Semi-octet digits: each pair of digits is swapped, and an odd count is padded with F
        // first; "15550100" becomes "51551000" and "1555010" becomes "5155100F".
        val bcd = (if (digits.length % 2 == 1) digits + "F" else digits).chunked(2).joinToString("") { it.reversed() }
        val pdus = parts.mapIndexed { i, body ->
            val header = if (parts.size > 1) byteArrayOf(5, 0, 3, 1, parts.size.toByte(), (i + 1).toByte()) else byteArrayOf()
            // The user data is the header followed by the UTF-16BE body, e.g. 6 header bytes plus
            // 6 for "Hel" make 12.
            val text = header + body.toByteArray(Charsets.UTF_16BE)
            // The address length field counts digits, not bytes ("08" for "+15550100"), while the
            // user-data length counts bytes ("0C" for the 12 above); the first octet differs when
            // a header is present.
            val hex = "00" + (if (parts.size > 1) "44" else "04") + "%02X".format(digits.length) + "91" + bcd + "00" + "08" +
                "62215121430000" + "%02X".format(text.size) + text.joinToString("") { "%02X".format(it) }
            // Turns each two-digit hex pair into one byte of the PDU.
            hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        }
        // setPackage makes the broadcast reach only this app's receiver; the "pdus" array and
        // "format" extras are what the platform reads when it parses an SMS_DELIVER intent.
        return Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setPackage(app.context.packageName)
            .putExtra("pdus", pdus.toTypedArray<Any>()).putExtra("format", "3gpp")
    }

    @Test
    fun quickReplyGoesToEachDecodedAddressInPartsAndNeedsText() {
        val reply = Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.fromParts("smsto", "+15551234567", null))
        // A copy of the intent without EXTRA_TEXT; the service sends nothing, as the next line
        // checks.
        Robolectric.buildService(HeadlessSmsSendService::class.java, Intent(reply)).create().startCommand(0, 1)
        assertNull(app.smsManager.lastSentMultipartTextMessageParams)
        Robolectric.buildService(HeadlessSmsSendService::class.java, reply.putExtra(Intent.EXTRA_TEXT, "On my way"))
            .create().startCommand(0, 2)
        // Even a short quick reply goes through the multipart API, as a single part.
        assertEquals("+15551234567", app.smsManager.lastSentMultipartTextMessageParams.destinationAddress)
        assertEquals(listOf("On my way"), app.smsManager.lastSentMultipartTextMessageParams.parts)

        // Two numbers separated by a semicolon; each gets the text, so the last recorded send is
        // to the second number, and 200 characters need two parts.
        val group = Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.fromParts("smsto", "+15551234567;+15557654321", null))
        Robolectric.buildService(HeadlessSmsSendService::class.java, group.putExtra(Intent.EXTRA_TEXT, "x".repeat(200)))
            .create().startCommand(0, 3)
        assertEquals("+15557654321", app.smsManager.lastSentMultipartTextMessageParams.destinationAddress)
        assertEquals(2, app.smsManager.lastSentMultipartTextMessageParams.parts.size)
    }
}
