// Registers the stand-in providers of stubs/ with Robolectric, in place of the system's SMS/MMS and
// contacts providers, for the tests and the start command.
package com.gartetor.stubs

import android.content.ContentValues
import android.content.Context
import android.provider.ContactsContract
import org.robolectric.Robolectric

class StandIns {
    init {
        Robolectric.setupContentProvider(SmsMmsProvider::class.java, "sms;mms;mms-sms")
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
    }

    fun addContact(context: Context, name: String, number: String) {
        context.contentResolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name)
            put(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
        })
    }
}
