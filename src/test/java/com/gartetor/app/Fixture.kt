/*
 * Sets up and tears down the shared state for each Robolectric test as a JUnit rule. It resets the
 * Room database singleton and FileProvider's folder cache, creates new StandIns, grants SMS,
 * contact and notification permissions and turns on the messaging feature, then runs the seed
 * block. Tests declare it with rule order 0 so seeding ends before a Compose rule starts the
 * activity. Helpers insert SMS and MMS rows through the same Telephony content URIs that the app
 * later queries.
 */
package com.gartetor.app

import android.Manifest
import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.gartetor.app.data.db.GartetorDatabase
import com.gartetor.stubs.StandIns
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSmsManager

/**
 * Each test's own stand-in providers, a new database and the app's permissions; [seed] runs
 * before the activity starts. Rows go in through the provider URIs that the app reads.
 */
class Fixture(private val seed: Fixture.() -> Unit = {}) : ExternalResource() {
    val context: Application = ApplicationProvider.getApplicationContext()
    // Set anew in before(), so it cannot be read before the rule has run.
    lateinit var standIns: StandIns
    // A getter, not a stored value, because the singleton is cleared between tests and each access
    // must return the current one.
    val db get() = GartetorDatabase.getDatabase(context)
    // The shadow records the arguments of the last text, multipart and multimedia sends, which
    // tests read back.
    val smsManager: ShadowSmsManager get() = shadowOf(context.getSystemService(SmsManager::class.java))

    // The database singleton outlives Robolectric's data folder of the test before.
    private val instance = GartetorDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }

    override fun after() {
        (instance.get(null) as GartetorDatabase?)?.close()
        // Clearing the field makes the next getDatabase call open a fresh database in this test's
        // folder.
        instance.set(null, null)
    }

    override fun before() {
        // Cleared again before the test, in case an earlier run never reached after().
        instance.set(null, null)
        // So does FileProvider's cache of folders, which point into it.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        standIns = StandIns()
        shadowOf(context).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS)
        // A phone: SmsManager refuses to work on a device without SMS.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        // Runs last, so the seed block can already use standIns, db and the granted permissions.
        seed()
    }

    // Dates are in milliseconds, and the default row is an unread inbox message; returns the new
    // row's id, taken from the URI the insert gives back.
    fun sms(address: String, body: String, date: Long, type: Int = Telephony.Sms.MESSAGE_TYPE_INBOX, read: Int = 0): Long =
        ContentUris.parseId(context.contentResolver.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
            put("address", address); put("body", body); put("date", date); put("type", type); put("read", read)
        })!!)

    // Gets or creates the thread that the provider keeps for this address, so SMS and MMS rows for
    // one address share a thread id.
    fun threadOf(address: String) = Telephony.Threads.getOrCreateThreadId(context, address)

    /** An inbox MMS from [address] with a text part and a PNG part; its date is in seconds. */
    fun mms(address: String, text: String, image: ByteArray, dateSeconds: Long) {
        val resolver = context.contentResolver
        // The MMS row only gets its thread, date and box; the sender and the parts are separate
        // rows under its id.
        val id = ContentUris.parseId(resolver.insert(Telephony.Mms.CONTENT_URI, ContentValues().apply {
            put("thread_id", threadOf(address)); put("date", dateSeconds); put("msg_box", Telephony.Mms.MESSAGE_BOX_INBOX)
        })!!)
        resolver.insert(Uri.parse("content://mms/$id/addr"), ContentValues().apply { put("address", address); put("type", 137) })
        resolver.insert(Uri.parse("content://mms/$id/part"), ContentValues().apply { put("ct", "text/plain"); put("text", text) })
        resolver.insert(Uri.parse("content://mms/$id/part"), ContentValues().apply {
            put("ct", "image/png"); put("name", "photo.png"); put("data", image)
        })
    }
}
