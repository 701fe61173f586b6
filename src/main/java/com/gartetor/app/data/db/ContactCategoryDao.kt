package com.gartetor.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.gartetor.app.data.model.ContactCategory

@Dao
interface ContactCategoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun assign(contactCategory: ContactCategory)

    @Query("DELETE FROM contact_categories WHERE contactAddress = :address AND categoryId = :categoryId")
    suspend fun unassign(address: String, categoryId: Long)

    @Query("DELETE FROM contact_categories WHERE contactAddress = :address")
    suspend fun removeAllCategories(address: String)

    @Query("SELECT categoryId FROM contact_categories WHERE contactAddress = :address")
    suspend fun getCategoryIdsForContact(address: String): List<Long>

    @Query("SELECT contactAddress FROM contact_categories WHERE categoryId = :categoryId")
    suspend fun getContactsInCategoryOnce(categoryId: Long): List<String>
}
