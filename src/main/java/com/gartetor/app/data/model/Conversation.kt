/*
 * Plain data holder summarizing one message thread; it is not a Room entity.
 */
package com.gartetor.app.data.model

/**
 * contactName and contactPhotoUri are nullable, so callers must handle unknown contacts.
 */
data class Conversation(
    val threadId: Long,
    val address: String,
    val contactName: String?,
    val contactPhotoUri: String?,
    val snippet: String,
    val timestamp: Long,
    val messageCount: Int,
    val unreadCount: Int,
    val isPinned: Boolean = false,
    val categoryIds: List<Long> = emptyList()
)
