/*
 * Room entity for the categories table, where an id of 0 tells Room to generate the key on insert.
 */
package com.gartetor.app.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Every other field has a default, so only name is required.
 */
@Entity(tableName = "categories")
data class Category(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val color: String = "#2196F3", // Material Blue by default
    val icon: String = "label",
    val sortOrder: Int = 0,
    val isDefault: Boolean = false,
    val isBlocked: Boolean = false
)
