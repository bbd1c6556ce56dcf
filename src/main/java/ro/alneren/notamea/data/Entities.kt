package ro.alneren.notamea.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A fixed session id, so upserting a session with it replaces that one row.
 */
const val SESSION_ID = 1L

/**
 * The single bill in progress. [step] is the screen it is on; [status] keeps the step to return
 * to while the bill waits on the start screen.
 */
@Entity(tableName = "sessions")
data class SessionEntity(
    @PrimaryKey val id: Long,
    val step: String,
    val status: String,
    val photoPath: String?,
    val printedSubtotalBani: Long? = null,
    val printedTotalBani: Long? = null,
    val printedTipBani: Long = 0L,
    val tipMode: String = "PERCENT",
    val tipPercentBp: Int = 0,
    val tipFixedBani: Long = 0L,
    val accepted: Boolean = false,
    val activePersonId: Long? = null,
    val updatedAtMillis: Long = 0L,
)
