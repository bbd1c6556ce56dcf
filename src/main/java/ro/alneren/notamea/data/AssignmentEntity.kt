/*
 * Room row linking one line to one person, with that person's quantity and a shared flag.
 */
package ro.alneren.notamea.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "assignments")
data class AssignmentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val lineId: Long,
    val personId: Long,
    val quantityMilli: Long,
    val shared: Boolean,
)
