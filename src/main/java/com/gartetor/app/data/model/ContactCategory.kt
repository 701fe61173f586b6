/*
 * Room join table that links a contact address to a category, one row per pair.
 */
package com.gartetor.app.data.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * The composite key rejects duplicate pairs, deleting a category cascades to its rows here, and
 * the categoryId index serves that foreign key.
 */
@Entity(
    tableName = "contact_categories",
    primaryKeys = ["contactAddress", "categoryId"],
    foreignKeys = [ForeignKey(Category::class, ["id"], ["categoryId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("categoryId")]
)
/**
 * assignedAt defaults to the wall-clock milliseconds when the object is built.
 */
data class ContactCategory(
    val contactAddress: String,
    val categoryId: Long,
    val assignedAt: Long = System.currentTimeMillis()
)
