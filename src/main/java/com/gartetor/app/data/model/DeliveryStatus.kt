/*
 * Delivery state of a message; Message uses NONE by default.
 */
package com.gartetor.app.data.model

enum class DeliveryStatus {
    NONE,
    PENDING,
    DELIVERED,
    FAILED
}
