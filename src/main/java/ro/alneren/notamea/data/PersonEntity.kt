/*
 * Room row for one person of a session, listed by sortOrder.
 */
package ro.alneren.notamea.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "people")
data class PersonEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionId: Long,
    val sortOrder: Int,
    val name: String,
)
