package ro.alneren.notamea.data

/** One snapshot of the current session graph. */
data class SessionSnapshot(
    val session: SessionEntity,
    val lines: List<LineEntity>,
    val people: List<PersonEntity>,
    val assignments: List<AssignmentEntity>,
)
