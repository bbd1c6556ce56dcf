/*
 * Room row for one bill line, ordered within its session by sortOrder, that may point at another
 * line through linkLineId.
 */
package ro.alneren.notamea.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "lines")
data class LineEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionId: Long,
    val sortOrder: Int,
    val name: String,
    val quantityMilli: Long,
    val amountBani: Long,
    val kind: String,
    val needsReview: Boolean,
    val originalText: String,
    val linkLineId: Long?,
)
