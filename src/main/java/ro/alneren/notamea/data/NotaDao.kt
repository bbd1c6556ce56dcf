/*
 * Room queries for the single bill's sessions, lines, people and assignments. Lines and people are
 * filtered by sessionId, while assignments are reached through their line's session. Suspend
 * methods do one-off reads and writes. The observe methods return Flows that Room re-emits when a
 * queried table changes. Each UPDATE on sessions stamps updatedAtMillis with the value the caller
 * passes.
 */
package ro.alneren.notamea.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface NotaDao {

    // ── Sesiune ─────────────────────────────────────────────────────────────────
    @Query("SELECT * FROM sessions WHERE id = :id")
    suspend fun getSession(id: Long): SessionEntity?

    @Query("SELECT * FROM sessions WHERE id = :id")
    fun observeSession(id: Long): Flow<SessionEntity?>

    /**
     * With REPLACE, a row with the same id is overwritten in full by the passed entity, so every
     * field must already hold its intended value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSession(session: SessionEntity)

    /**
     * Returns the session to the step that goHome saved in status, and leaves status unchanged.
     * Example: after goHome from step S, step is START and status is S; this sets step back to S.
     */
    @Query("UPDATE sessions SET step = status, updatedAtMillis = :updatedAt WHERE id = :id")
    suspend fun restoreCheckpoint(id: Long, updatedAt: Long)

    /**
     * All three tip fields change in one statement, so a reader never sees a new mode with old
     * amounts.
     */
    @Query("UPDATE sessions SET tipMode = :tipMode, tipPercentBp = :tipPercentBp, tipFixedBani = :tipFixedBani, updatedAtMillis = :updatedAt WHERE id = :id")
    suspend fun updateTip(id: Long, tipMode: String, tipPercentBp: Int, tipFixedBani: Long, updatedAt: Long)

    /**
     * Like the other session UPDATEs, this does nothing when no row has the given id.
     */
    @Query("UPDATE sessions SET accepted = :accepted, updatedAtMillis = :updatedAt WHERE id = :id")
    suspend fun updateAccepted(id: Long, accepted: Boolean, updatedAt: Long)

    /**
     * SQL evaluates status = step against the old row, so status gets the step being left before
     * step becomes START. The step != 'START' guard keeps a second call from overwriting the saved
     * step with START, which would leave restoreCheckpoint nowhere to return to.
     */
    @Query("UPDATE sessions SET status = step, step = 'START', updatedAtMillis = :updatedAt WHERE id = :id AND step != 'START'")
    suspend fun goHome(id: Long, updatedAt: Long)

    @Query("UPDATE sessions SET step = :step, updatedAtMillis = :updatedAt WHERE id = :id")
    suspend fun advance(id: Long, step: String, updatedAt: Long)

    /**
     * A null total or subtotal clears that column; the tip is always stored as a number.
     */
    @Query("UPDATE sessions SET printedTotalBani = :total, printedTipBani = :tip, printedSubtotalBani = :subtotal, updatedAtMillis = :updatedAt WHERE id = :id")
    suspend fun updatePrinted(id: Long, total: Long?, tip: Long, subtotal: Long?, updatedAt: Long)

    @Query("UPDATE sessions SET activePersonId = :personId, updatedAtMillis = :updatedAt WHERE id = :id")
    suspend fun updateActivePerson(id: Long, personId: Long?, updatedAt: Long)

    @Query("DELETE FROM sessions WHERE id = :id")
    suspend fun deleteSession(id: Long)

    // ── Articole ────────────────────────────────────────────────────────────────
    @Query("SELECT * FROM lines WHERE sessionId = :sessionId ORDER BY sortOrder")
    suspend fun getLines(sessionId: Long): List<LineEntity>

    @Query("SELECT * FROM lines WHERE sessionId = :sessionId ORDER BY sortOrder")
    fun observeLines(sessionId: Long): Flow<List<LineEntity>>

    @Query("SELECT * FROM lines WHERE id = :id")
    suspend fun getLine(id: Long): LineEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLine(line: LineEntity): Long

    @Query("UPDATE lines SET name = :name, quantityMilli = :quantityMilli, amountBani = :amountBani, kind = :kind, needsReview = :needsReview, linkLineId = :linkLineId WHERE id = :id")
    suspend fun updateLine(
        id: Long,
        name: String,
        quantityMilli: Long,
        amountBani: Long,
        kind: String,
        needsReview: Boolean,
        linkLineId: Long?,
    )

    @Query("UPDATE lines SET linkLineId = :linkLineId WHERE id = :id")
    suspend fun updateLink(id: Long, linkLineId: Long?)

    /**
     * Deletes only this row. Its assignments, and any lines whose linkLineId points here, remain
     * until deleteAssignmentsForLine and detachDiscounts run.
     */
    @Query("DELETE FROM lines WHERE id = :id")
    suspend fun deleteLine(id: Long)

    /**
     * MAX over no rows yields NULL, so an empty session returns null rather than zero.
     */
    @Query("SELECT MAX(sortOrder) FROM lines WHERE sessionId = :sessionId")
    suspend fun maxLineOrder(sessionId: Long): Int?

    // ── Atribuiri ───────────────────────────────────────────────────────────────
    @Query("SELECT * FROM assignments WHERE lineId IN (SELECT id FROM lines WHERE sessionId = :sessionId)")
    suspend fun getAssignments(sessionId: Long): List<AssignmentEntity>

    /**
     * Because the subquery reads lines, Room watches that table too, so adding or removing a line
     * also re-emits.
     */
    @Query("SELECT * FROM assignments WHERE lineId IN (SELECT id FROM lines WHERE sessionId = :sessionId)")
    fun observeAssignments(sessionId: Long): Flow<List<AssignmentEntity>>

    /**
     * Returns null when this person has no assignment on the line.
     */
    @Query("SELECT * FROM assignments WHERE lineId = :lineId AND personId = :personId")
    suspend fun getAssignment(lineId: Long, personId: Long): AssignmentEntity?

    @Query("UPDATE assignments SET quantityMilli = :quantityMilli, shared = :shared WHERE id = :id")
    suspend fun updateAssignment(id: Long, quantityMilli: Long, shared: Boolean)

    /**
     * Returns the row id; an id of 0 lets Room generate a new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAssignment(assignment: AssignmentEntity): Long

    @Query("DELETE FROM assignments WHERE id = :id")
    suspend fun deleteAssignment(id: Long)

    @Query("DELETE FROM assignments WHERE lineId = :lineId")
    suspend fun deleteAssignmentsForLine(lineId: Long)

    // ── Mese ────────────────────────────────────────────────────────────────────
    @Query("SELECT * FROM people WHERE sessionId = :sessionId ORDER BY sortOrder")
    suspend fun getPeople(sessionId: Long): List<PersonEntity>

    @Query("SELECT * FROM people WHERE sessionId = :sessionId ORDER BY sortOrder")
    fun observePeople(sessionId: Long): Flow<List<PersonEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPerson(person: PersonEntity): Long

    @Query("UPDATE people SET name = :name WHERE id = :id")
    suspend fun renamePerson(id: Long, name: String)

    /**
     * Removes only the person row; assignments holding this personId are left in place.
     */
    @Query("DELETE FROM people WHERE id = :id")
    suspend fun deletePerson(id: Long)

    @Query("SELECT MAX(sortOrder) FROM people WHERE sessionId = :sessionId")
    suspend fun maxPersonOrder(sessionId: Long): Int?

    // ── Legături între articole ─────────────────────────────────────────────────
    /** Desprinde articolele legate de articolul dat. */
    @Query("UPDATE lines SET linkLineId = NULL WHERE linkLineId = :lineId")
    suspend fun detachDiscounts(lineId: Long)
}
