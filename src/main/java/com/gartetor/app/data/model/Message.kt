/*
 * Plain data holder for one SMS or MMS message within a thread.
 */
package com.gartetor.app.data.model

/**
 * isMms, attachments and status have defaults, so plain text messages can leave them out.
 */
data class Message(
    val id: Long,
    val threadId: Long,
    val address: String,
    val body: String,
    val timestamp: Long,
    val type: MessageType,
    val isRead: Boolean,
    val isMms: Boolean = false,
    val attachments: List<MmsAttachment> = emptyList(),
    val status: DeliveryStatus = DeliveryStatus.NONE
)
