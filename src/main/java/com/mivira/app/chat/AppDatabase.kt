/*
 * Declares the Room database holding the one chat_messages table and hands out a single shared
 * instance. get() builds it lazily under a lock on the companion. The builder applies
 * MIGRATION_1_2 and then MIGRATION_2_3, so an older file reaches version 3 one step at a time.
 * Each ALTER is wrapped so that a column already present does not abort the upgrade.
 */
package com.mivira.app.chat

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [ChatEntity::class], version = 3, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun chatDao(): ChatDao

    companion object {
        /**
         * Volatile so that a thread reading it outside the lock sees the instance that was
         * published inside it.
         */
        @Volatile private var INSTANCE: AppDatabase? = null

        // v1 → v2 : ajoute toutes les colonnes absentes si elles manquent
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Each statement has its own try, so one existing column does not stop the rest
                // from being added; old rows take the defaults, e.g. createdAt 0.
                listOf(
                    "ALTER TABLE chat_messages ADD COLUMN replyTo INTEGER",
                    "ALTER TABLE chat_messages ADD COLUMN status TEXT NOT NULL DEFAULT 'sent'",
                    "ALTER TABLE chat_messages ADD COLUMN progress INTEGER NOT NULL DEFAULT 100",
                    "ALTER TABLE chat_messages ADD COLUMN createdAt INTEGER NOT NULL DEFAULT 0",
                    "ALTER TABLE chat_messages ADD COLUMN fileUrl TEXT"
                ).forEach { sql ->
                    try { db.execSQL(sql) } catch (_: Exception) { /* colonne déjà présente */ }
                }
            }
        }

        // v2 → v3 : ajoute la colonne durationMs
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                try {
                    db.execSQL("ALTER TABLE chat_messages ADD COLUMN durationMs INTEGER NOT NULL DEFAULT 0")
                } catch (_: Exception) { /* colonne déjà présente */ }
            }
        }

        fun get(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "mivira.db"
                )
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                .build().also { INSTANCE = it }
            }
    }
}
