package ro.alneren.notamea.data

/**
 * Maps a (possibly-null) session row plus its lines/people/assignments into a
 * [SessionSnapshot], or null when there is no session. This is the mapping the
 * `combine` inside [SessionRepository.observe] performs.
 */
internal fun buildSessionSnapshot(
    session: SessionEntity?,
    lines: List<LineEntity>,
    people: List<PersonEntity>,
    assignments: List<AssignmentEntity>,
): SessionSnapshot? =
    session?.let { SessionSnapshot(it, lines, people, assignments) }
