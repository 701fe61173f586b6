package com.gartetor.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.gartetor.app.data.model.Category
import com.gartetor.app.data.model.ContactCategory

@Database(entities = [Category::class, ContactCategory::class], version = 1, exportSchema = false)
abstract class GartetorDatabase : RoomDatabase() {
    abstract fun categoryDao(): CategoryDao
    abstract fun contactCategoryDao(): ContactCategoryDao

    companion object {
        @Volatile private var INSTANCE: GartetorDatabase? = null

        fun getDatabase(context: Context): GartetorDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(context.applicationContext, GartetorDatabase::class.java, "gartetor.db")
                .addCallback(object : Callback() {
                    // A new database starts with the default tab (id 1, HomeViewModel's default) and the blocked one.
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        val sql = "INSERT INTO categories (id, name, color, icon, sortOrder, isDefault, isBlocked) VALUES (?, ?, ?, ?, ?, ?, ?)"
                        db.execSQL(sql, arrayOf(1, "All", "#2196F3", "inbox", 0, 1, 0))
                        db.execSQL(sql, arrayOf(2, "Blocked", "#F44336", "block", 1, 0, 1))
                    }
                })
                .build().also { INSTANCE = it }
        }
    }
}
