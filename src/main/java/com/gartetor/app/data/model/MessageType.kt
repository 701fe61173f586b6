/*
 * Kind of a message, held in Message.type.
 */
package com.gartetor.app.data.model

enum class MessageType {
    RECEIVED,
    SENT,
    DRAFT,
    FAILED
}
