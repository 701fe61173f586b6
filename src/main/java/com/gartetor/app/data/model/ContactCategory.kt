package com.gartetor.app.data.model

/**
 * Links a contact address to a category ID. The assignedAt default is the construction time in
 * epoch milliseconds.
 */
data class ContactCategory(
    val contactAddress: String,
    val categoryId: Long,
    val assignedAt: Long = System.currentTimeMillis()
)
