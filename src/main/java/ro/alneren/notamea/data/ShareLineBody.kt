package ro.alneren.notamea.data

/**
 * The DAO-call body of [SessionRepository.shareLine]. [unique] holds the person-ids
 * to share the line between; an empty list clears all assignments for the line.
 */
internal suspend fun shareLineBody(
    dao: NotaDao,
    lineId: Long,
    unique: List<Long>,
) {
    // Clearing first makes repeated calls replace, never stack, assignments; an empty list leaves
    // none.
    dao.deleteAssignmentsForLine(lineId)
    for (personId in unique) {
        dao.insertAssignment(
            AssignmentEntity(0L, lineId, personId, 0L, true),
        )
    }
}
