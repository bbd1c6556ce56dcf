/*
 * Builds one Room database per process, named notamea.db, over the four entity tables, and exposes
 * its DAO.
 */
package ro.alneren.notamea.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [SessionEntity::class, LineEntity::class, PersonEntity::class, AssignmentEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class NotaDatabase : RoomDatabase() {
    abstract fun dao(): NotaDao

    companion object {
        @Volatile private var instance: NotaDatabase? = null

        fun get(context: Context): NotaDatabase {
            // The volatile field is read without the lock and checked again inside it, so two
            // threads cannot both build a database.
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    NotaDatabase::class.java,
                    "notamea.db",
                ).build().also { instance = it }
            }
        }
    }
}
