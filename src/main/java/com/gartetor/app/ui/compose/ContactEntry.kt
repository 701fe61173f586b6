/*
 * Holds a contact's display name, phone number and optional photo URI.
 */
package com.gartetor.app.ui.compose

data class ContactEntry(
    val name: String,
    val number: String,
    val photoUri: String? = null
)
